/*
 * Adapts NotificationAction objects to a Notification.Builder and to Bundles without
 * Notification.Action.Builder. writeAction adds a bare action that carries only the icon's
 * resource id and returns extras for it. buildActionExtras then indexes a list of such extras by
 * position, keeping only the non-empty ones.
 */
package support.core.notification;

import android.app.Notification;
import android.os.Bundle;
import android.util.SparseArray;

import java.util.List;

/**
 * Notification.Action.Builderのない版で通知のアクションを扱う.
 */
public final class NotificationActionHelper {

    /**
     * アクションを通知ビルダーに追加する.
     * @param builder 通知ビルダー
     * @param action アクション
     * @return アクションのエクストラ
     */
    public static Bundle writeAction(Notification.Builder builder, NotificationAction action) {
        // The title and PendingIntent are both null; an action with no icon is added with resource
        // id 0.
        builder.addAction(action.icon != null ? action.icon.getResId() : 0, null, null);
        Bundle extras = new Bundle();
        extras.putBoolean("android.support.allowGeneratedReplies", false);
        return extras;
    }

    /**
     * アクションをバンドルにする.
     * @param action アクション
     * @return バンドル
     */
    public static Bundle toBundle(NotificationAction action) {
        Bundle bundle = new Bundle();
        bundle.putBundle("icon", action.icon != null ? action.icon.toBundle() : null);
        return bundle;
    }

    /**
     * 空でないエクストラをアクションの番号で並べる.
     * @param actionExtras アクションごとのエクストラ
     * @return 番号ごとのエクストラ、ない場合はnull
     */
    public static SparseArray<Bundle> buildActionExtras(List<Bundle> actionExtras) {
        SparseArray<Bundle> map = null;
        for (int i = 0; i < actionExtras.size(); i++) {
            Bundle extras = actionExtras.get(i);
            if (extras != null && !extras.isEmpty()) {
                if (map == null) {
                    map = new SparseArray<>();
                }
                // Keys keep the list index, so extras [empty, X, null, Y] give 1→X and 3→Y; when
                // none is non-empty the map is never created and null is returned, not an empty
                // map.
                map.put(i, extras);
            }
        }
        return map;
    }
}
