package me.dt.easypermition.callback;

/**
 * Callbacks for one permission request: when it starts, its result, and cancellation.
 */
public interface PermissionListener {

    /**
     * 发起权限请求
     *
     * @param requestCode 请求的参数
     */
    void onPermissionRequest(int requestCode);


    /**
     * 方便扩展的权限执行结果
     *
     * @param permissionRequest 权限请求参数
     */
    void onPermissionResult(PermissionRequest permissionRequest);

    /**
     * 取消
     */
    void onCancel();

}
