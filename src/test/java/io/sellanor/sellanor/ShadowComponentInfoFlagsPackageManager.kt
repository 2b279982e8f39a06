package io.sellanor.sellanor

import android.app.ApplicationPackageManager
import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * Host part (Robolectric plays Android): Robolectric 4.18.1 lacks the API 33 form
 * getActivityInfo(ComponentName, ComponentInfoFlags); it answers as the int-flags form does.
 */
@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class ShadowComponentInfoFlagsPackageManager : ShadowApplicationPackageManager() {
    @Implementation(minSdk = 33)
    protected fun getActivityInfo(component: ComponentName, flags: PackageManager.ComponentInfoFlags): ActivityInfo =
        getActivityInfo(component, flags.value.toInt())
}
