/*
 * Checked exception for a module that fails to deploy, built from a message, a cause or both.
 */
package jrun.deployment;

/**
 * A module that could not be deployed.
 */
public class DeploymentException extends Exception {

    public DeploymentException(String message) {
        super(message);
    }

    public DeploymentException(Throwable cause) {
        super(cause);
    }

    public DeploymentException(String message, Throwable cause) {
        super(message, cause);
    }
}
