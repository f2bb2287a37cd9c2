package model;

import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTBkCopiersInfoItem;
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTBkUpdateUserInfoRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAPIPermissionsItem;

/**
 * What the Bk users screen shows: the master and copier accounts, the account being configured (its update
 * request, null while none is), the keys typed in the credentials sheet, the result of the last key check, and
 * whether the app has keys of its own to offer in that sheet.
 */
public class CopyTradingUserItem {
    private CTBkCopiersInfoItem copierData = new CTBkCopiersInfoItem();
    private CTBkUpdateUserInfoRequest updateRequest;
    private APICredentials credentials = new APICredentials();
    private KTAPIPermissionsItem apiPermissions = new KTAPIPermissionsItem();
    private boolean canChooseApi;

    public CTBkCopiersInfoItem copierData() {
        return copierData;
    }

    public void setCopierData(CTBkCopiersInfoItem copierData) {
        this.copierData = copierData != null ? copierData : new CTBkCopiersInfoItem();
    }

    public CTBkUpdateUserInfoRequest updateRequest() {
        return updateRequest;
    }

    public void setUpdateRequest(CTBkUpdateUserInfoRequest updateRequest) {
        this.updateRequest = updateRequest;
    }

    /** The keys typed in the credentials sheet. */
    public APICredentials credentials() {
        return credentials;
    }

    public void setCredentials(APICredentials credentials) {
        this.credentials = credentials;
    }

    public boolean hasRestrictedIps() {
        return !copierData.restrictedIps().isEmpty();
    }

    /** The server's addresses, one a line, as a restricted key's whitelist must hold them. */
    public String restrictedIps() {
        return String.join("\n", copierData.restrictedIps());
    }

    public KTAPIPermissionsItem apiPermissions() {
        return apiPermissions;
    }

    public void setApiPermissions(KTAPIPermissionsItem apiPermissions) {
        this.apiPermissions = apiPermissions;
    }

    public boolean canChooseApi() {
        return canChooseApi;
    }

    public void setCanChooseApi(boolean canChooseApi) {
        this.canChooseApi = canChooseApi;
    }
}
