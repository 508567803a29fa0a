package com.caltanix.sdk.shortlink;

/**
 * The kinds of short link a CGShortLinkBaseConfig describes; each config reports its own through
 * getType().
 */
public enum CGBuildShortLinkType {
    /**
     * Reordering these entries changes their ordinal() values.
     */
    CGBuildShortLinkTypeFirebase,
    CGBuildShortLinkTypeFacebook,
    CGBuildShortLinkTypeAdjust
}
