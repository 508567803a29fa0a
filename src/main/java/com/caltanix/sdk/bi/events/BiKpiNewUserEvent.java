package com.caltanix.sdk.bi.events;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * KPI event of a newly created user, tagged Core.
 */
public class BiKpiNewUserEvent extends BiBaseEvent implements Proguard {

    /**
     * Name "new_user" and tag Core are fixed. Nothing else is set here.
     */
    public BiKpiNewUserEvent() {
        super("new_user", EventTag.Core);
    }
}
