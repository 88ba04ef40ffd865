/*
 * Request kinds, written first in every ordering service request.
 */
package ca.solbemex.joerg.blockchainWFMS.chain;

public enum OrderingServiceRequestType {
	
	ADD_TX,
	GET_HEAD;

}
