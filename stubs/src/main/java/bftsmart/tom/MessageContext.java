// Stand-in for BFT-SMaRt's bftsmart.tom.MessageContext: carries nothing.
package bftsmart.tom;

public class MessageContext {
}
