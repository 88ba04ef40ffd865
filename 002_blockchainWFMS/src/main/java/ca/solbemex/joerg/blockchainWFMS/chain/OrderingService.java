/*
 * Client for a BFT-SMaRt replicated ordering service that holds the chain head. Each request is a
 * serialized OrderingServiceRequestType followed by its arguments, sent through
 * ServiceProxy.invokeOrdered; each reply is a serialized byte[] hash. addTx submits a transaction
 * and checks the returned head against the local BlockService head, while getHead only fetches the
 * head, which BlockService uses at start-up to find where the chain ends. Replies are read through
 * a stream that accepts only the byte[] class.
 */
package ca.solbemex.joerg.blockchainWFMS.chain;

import bftsmart.tom.ServiceProxy;

import ca.solbemex.joerg.blockchainWFMS.main.BlockChainUtils;
import ca.solbemex.joerg.blockchainWFMS.p2p.P2PNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;

import javax.swing.JOptionPane;

public class OrderingService {
	
	ServiceProxy serviceProxy;
	
	P2PNode node;
	
	public OrderingService(int clientId, P2PNode node) {
		
		this.node = node;
		
		// clientId identifies this client to the replicas.
		serviceProxy = new ServiceProxy(clientId);
		
	}
	
	/**
	 * Returns true only when the reply hash equals the local head's hash or both are null; a
	 * mismatch shows an error dialog, and a mismatch, an empty or null reply, or an I/O error
	 * returns false.
	 */
	public boolean addTx(Transaction t)
	{
		try(ByteArrayOutputStream byteOut = new ByteArrayOutputStream())
		{
			try(ObjectOutput objOut = new ObjectOutputStream( byteOut )) {
				
				objOut.writeObject(OrderingServiceRequestType.ADD_TX);
				objOut.writeObject(t);
				objOut.flush();
				byteOut.flush();
				
				byte[] reply;
				Block ourBranchHead;
				// The reply is trusted only if it matches the local head read under the block
				// service's lock, taken before the request so that no other request moves the head
				// in between.
				synchronized(node.blockService) {
					reply = serviceProxy.invokeOrdered(byteOut.toByteArray());
					// This is null while the block service is initializing, so a non-null reply
					// hash then counts as a mismatch.
					ourBranchHead = node.blockService.getMainBranchHead();
				}
	
				if(reply != null && reply.length != 0) {
					try ( ByteArrayInputStream byteIn = new ByteArrayInputStream(reply);
							ObjectInput objIn = hashInputStream( byteIn );) {
						
						byte[] resultHash = (byte[]) objIn.readObject();
						
						if(ourBranchHead == null && resultHash == null) {
							return true;
						}
						
						// Exactly one side is null.
						if(ourBranchHead == null && resultHash != null || ourBranchHead != null && resultHash == null) {
							System.err.println("[OrderingService] Local ordering service is faulty!");
							JOptionPane.showMessageDialog(null, "[OrderingService] Local ordering service is faulty!", "Error", JOptionPane.ERROR_MESSAGE);
						}
						else {
							if(!Arrays.equals(ourBranchHead.getHash(), resultHash)) {
								System.err.println("[OrderingService] Local ordering service is faulty!");
								JOptionPane.showMessageDialog(null, "[OrderingService] Local ordering service is faulty!", "Error", JOptionPane.ERROR_MESSAGE);
							}
							else
								return true;
						}
						
					}catch(ClassNotFoundException cnfe) {
						System.err.println("[OrderingService] ClassNotFoundException when adding transaction");
					}
				}
				
			}
		}catch(IOException ioe) {
			System.err.println("[OrderingService] IOException when adding transaction");
		}
		
		return false;
		
	}
	
	/**
	 * Returns null on a null or empty reply or any read failure.
	 */
	public byte[] getHead() {
		
		try(ByteArrayOutputStream byteOut = new ByteArrayOutputStream())
		{
			try(ObjectOutput objOut = new ObjectOutputStream( byteOut )) {
				
				objOut.writeObject(OrderingServiceRequestType.GET_HEAD);
				objOut.flush();
				byteOut.flush();
				
				byte[] reply = serviceProxy.invokeOrdered(byteOut.toByteArray());
				
				if(reply == null)
					return null;
				
				if(reply.length == 0)
					return null;
				
				try ( ByteArrayInputStream byteIn = new ByteArrayInputStream(reply);
						ObjectInput objIn = hashInputStream( byteIn );) {
					
					byte[] head = (byte[]) objIn.readObject();
					
					return head;
				}catch(ClassNotFoundException cnfe) {
					System.err.println("[OrderingService] ClassNoFoundException when getting chain head");
				}
			}catch(IOException ioe) {
				System.out.println("[OrderingService] IOException when getting chain head");
			}
		} catch (IOException e1) {
			//Cannot happen
		}

		return null;
		
	}
	
	/**
	 * resolveClass runs for every class descriptor in the stream, and only byte[] is allowed.
	 * Anything else throws InvalidClassException, an IOException, so addTx returns false and
	 * getHead returns null.
	 */
	private static ObjectInputStream hashInputStream(ByteArrayInputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!byte[].class.getName().equals(desc.getName()))
					throw new InvalidClassException(desc.getName(), "Class not permitted in ordering service reply");
				return super.resolveClass(desc);
			}
		};
	}
	
	public String getHead64() {
		
		byte[] hash = getHead();
		
		// A null head stays null.
		return hash == null ? null : BlockChainUtils.to64(hash);
		
	}

}
