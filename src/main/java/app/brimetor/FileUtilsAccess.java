/*
 * Sets a file's mode, owner uid and group gid through the hidden FileUtils.setPermissions, which
 * is looked up once by reflection at class load. It returns that call's int result.
 */
package app.brimetor;

import java.lang.reflect.Method;

public class FileUtilsAccess {
    static Class fileUtilsClass = Reflection.forName("android.os.FileUtils");
    static Method setPermissionsMethod = Reflection.getMethod(fileUtilsClass, "setPermissions", String.class, int.class, int.class, int.class);

    public static int setPermissions(String file,int mode,int uid,int gid){
       return (int) Reflection.invokeStatic(setPermissionsMethod,file,mode,uid,gid);
    }
}
