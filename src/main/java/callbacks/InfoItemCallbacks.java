package callbacks;

import model.InfoItem;

/**
 * Holds the listener told when the current info item changes.
 */
public interface InfoItemCallbacks {

    interface InfoItemListener {
        void onInfoItemChanged(InfoItem infoItem);
    }
}
