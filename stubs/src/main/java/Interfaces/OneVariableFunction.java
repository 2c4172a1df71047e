/*
 * Stand-in for outside code no registry serves: the one-variable function type of an outside
 * numerical library. Only the member the project calls.
 */
package Interfaces;

/**
 * A real function of one real variable.
 */
public interface OneVariableFunction {

    double value(double x);
}
