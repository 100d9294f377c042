package support.core.notification;

import androidx.core.graphics.drawable.IconCompat;

/**
 * 通知のアクション.
 */
public class NotificationAction {
    /** アイコン. */
    public IconCompat icon;
}
