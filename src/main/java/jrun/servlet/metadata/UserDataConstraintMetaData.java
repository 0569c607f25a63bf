/*
 * Holds the transport-guarantee string of a user-data-constraint exactly as given; it is null
 * until set.
 */
package jrun.servlet.metadata;

/**
 * The user-data-constraint element of a security-constraint.
 */
public class UserDataConstraintMetaData {

	private String transportGuarantee;

	public String getTransportGuarantee() {
		return transportGuarantee;
	}

	public void setTransportGuarantee(String transportGuarantee) {
		this.transportGuarantee = transportGuarantee;
	}
}
