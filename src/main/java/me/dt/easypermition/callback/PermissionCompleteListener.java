package me.dt.easypermition.callback;

/**
 * 带权限执行结果的返回
 */

public interface PermissionCompleteListener extends PermissionListener {

    /**
     * 允许所有权限
     */
    void onAllGranted();
}
