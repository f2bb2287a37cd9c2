package model;

import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTSGCopierInfoItem;
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTSGCopiersInfoItem;
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTSGUpdateCopierInfoRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAPIPermissionsItem;

import java.util.ArrayList;

/**
 * What the signal channels screen shows: the user's copiers, the copier being configured (its
 * update request, null while none is), and the result of the last API key check.
 */
public class CopierItem {
    private CTSGCopiersInfoItem channelInfo = new CTSGCopiersInfoItem();
    private CTSGUpdateCopierInfoRequest updateRequest;
    private boolean editMode;
    private KTAPIPermissionsItem apiPermissions = new KTAPIPermissionsItem();

    public CTSGCopiersInfoItem channelInfo() {
        return channelInfo;
    }

    public void setChannelInfo(CTSGCopiersInfoItem channelInfo) {
        this.channelInfo = channelInfo != null ? channelInfo : new CTSGCopiersInfoItem();
    }

    public ArrayList<CTSGCopierInfoItem> copierItems() {
        return channelInfo.copiers();
    }

    public CTSGUpdateCopierInfoRequest updateRequest() {
        return updateRequest;
    }

    /** Starts editing a copier (editMode: it exists on the server) or stops, with null. */
    public void setUpdateRequest(CTSGUpdateCopierInfoRequest updateRequest, boolean editMode) {
        this.updateRequest = updateRequest;
        this.editMode = editMode;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public KTAPIPermissionsItem apiPermissions() {
        return apiPermissions;
    }

    public void setApiPermissions(KTAPIPermissionsItem apiPermissions) {
        this.apiPermissions = apiPermissions;
    }
}
