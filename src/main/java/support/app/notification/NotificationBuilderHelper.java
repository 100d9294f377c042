package support.app.notification;

import android.app.Notification;
import android.os.Bundle;

/**
 * 通知ビルダーの補助.
 */
public final class NotificationBuilderHelper {
    /**
     * 古いAndroid向けの処理.
     */
    public static final class Legacy {
        /**
         * 通知のエクストラを取得する、ない場合は作成する.
         * @param notification 通知
         * @return エクストラ
         */
        public static Bundle getExtras(Notification notification) {
            if (notification.extras == null) {
                notification.extras = new Bundle();
            }
            return notification.extras;
        }
    }
}
