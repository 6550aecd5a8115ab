/* Stand-in for Iris's CustomPass (plain). */
package net.irisshaders.iris.mixinterface;

public class CustomPass {
}
