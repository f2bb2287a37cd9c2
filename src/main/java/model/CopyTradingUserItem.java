package model;

import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTBkUserInfoItem;
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTUpdateUserInfoRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAPIPermissionsItem;

import java.util.ArrayList;
import java.util.List;

/**
 * What the Bk users screen of copy trading shows: the user's master account and the copier accounts
 * he holds keys for, the account being configured (its update request, null while none is), the API
 * key being entered and the result of its check.
 */
public class CopyTradingUserItem {

    /** The master and his copiers. */
    public static class CopierData {
        private CTBkUserInfoItem masterUser;
        private final ArrayList<CTBkUserInfoItem> copiers = new ArrayList<>();

        public CTBkUserInfoItem getMasterUser() {
            return masterUser;
        }

        public boolean getHasCopiers() {
            return !copiers.isEmpty();
        }

        public int copierCount() {
            return copiers.size();
        }

        public ArrayList<CTBkUserInfoItem> copiers() {
            return copiers;
        }
    }

    /** The key being entered (same shape as on the ME screen). */
    public static class Account {
        private final CopierViewData.Account account = new CopierViewData.Account();

        public CopierViewData.Credentials apiCredentials() {
            return account.credentials();
        }
    }

    private final CopierData copierData = new CopierData();
    private CTUpdateUserInfoRequest updateRequest;
    private final Account credentials = new Account();
    private KTAPIPermissionsItem apiPermissions = new KTAPIPermissionsItem();
    private boolean canChooseApi;

    public CopierData copierData() {
        return copierData;
    }

    public void setUsers(CTBkUserInfoItem masterUser, List<CTBkUserInfoItem> copiers) {
        copierData.masterUser = masterUser;
        copierData.copiers.clear();
        copierData.copiers.addAll(copiers);
    }

    public CTUpdateUserInfoRequest updateRequest() {
        return updateRequest;
    }

    public void setUpdateRequest(CTUpdateUserInfoRequest updateRequest) {
        this.updateRequest = updateRequest;
    }

    public Account credentials() {
        return credentials;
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
