/*
 * An element of a chain that ViewMapper (kind 2) filters down to its TargetElements.
 */
package chain;

public interface ChainElement {
}
