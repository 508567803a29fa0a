/*
 * An immutable role record. CGVipMallManager.authorizeVipMallUser sends its three values as
 * server_id, role_id and role_name.
 */
package com.caltanix.sdk.account.vipmall;

/**
 * VIP 商城授权信息：游戏内角色
 */
public class AuthorizeVipMallUserBean {
    private final String serverId;// 游戏服 ID
    private final String roleId;// 角色 ID
    private final String roleName;// 角色名

    /**
     * Takes the values as given, without null checks.
     */
    public AuthorizeVipMallUserBean(String serverId, String roleId, String roleName) {
        this.serverId = serverId;
        this.roleId = roleId;
        this.roleName = roleName;
    }

    public String getServerId() {
        return serverId;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }
}
