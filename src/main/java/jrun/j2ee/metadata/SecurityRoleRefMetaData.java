package jrun.j2ee.metadata;

/**
 * A security-role-ref: the role name a component uses and the role it links to.
 */
public class SecurityRoleRefMetaData {

	private String roleName;
	private String roleLink;

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getRoleLink() {
		return roleLink;
	}

	public void setRoleLink(String roleLink) {
		this.roleLink = roleLink;
	}
}
