/*
 * Keeps one cgid and cg_code pair in local storage under two fixed keys, through a single shared
 * instance. Saving writes both keys and clearing wipes both, so the pair is stored or removed
 * together.
 */
package com.caltanix.sdk.account.cgid;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;

/**
 * CGID 自动登录信息：账号服务器返回 cg_code 时保存 cgid 与 cg_code，换成其他方式登录时清除
 */
public class CGIdHelper {

    private static final String KEY_CGID = "cg_cgid";
    private static final String KEY_CG_CODE = "cg_cgid_code";
    private static final CGIdHelper instance = new CGIdHelper();

    public static CGIdHelper getInstance() {
        return instance;
    }

    /**
     * Writes both keys with the context that is active at call time. Saving again overwrites the
     * earlier pair.
     */
    public void saveLocalCGidInfo(String cgid, String cgCode) {
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), KEY_CGID, cgid);
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), KEY_CG_CODE, cgCode);
    }

    public void clearLocalCGidInfo() {
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), KEY_CGID);
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), KEY_CG_CODE);
    }
}
