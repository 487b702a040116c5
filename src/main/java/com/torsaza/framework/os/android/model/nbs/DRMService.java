package com.torsaza.framework.os.android.model.nbs;

/**
 * Licence check of KEB books: the 32-byte DRM block of a KEB header must match a licence that the
 * book store issued for this reader. This build holds no store licence and no key to derive one,
 * so no DRM can be verified and every KEB book is refused. There is no flag or setting that lets
 * a book through.
 */
public final class DRMService {
    public static final int DRM_SIZE = 32;

    private DRMService() {
    }

    public static boolean vertify(byte[] drm) {
        if (drm == null || drm.length != DRM_SIZE) return false;
        boolean empty = true;
        for (byte b : drm) {
            if (b != 0) {
                empty = false;
                break;
            }
        }
        if (empty) return false;    // 没有DRM信息
        return false;               // 没有可用于验证的授权
    }
}
