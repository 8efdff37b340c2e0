/*
 * A ChainElement that ViewMapper (kind 2) keeps.
 */
package targets;

import chain.ChainElement;

public interface TargetElement extends ChainElement {
}
