package model;

import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMECopierInfoItem;
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMELiteUserStatsItem;
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEUpdateCopierInfoRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAPIPermissionsItem;

import java.util.ArrayList;
import java.util.List;

/**
 * What the "my copies" screen of copy trading ME shows: the user's copiers, the copier being added or
 * edited (its update request, null while none is), the API key being entered and the result of its
 * check, and the master search (market type, the master found, whether he may be copied from there).
 */
public class CopierViewData {

    /** The list of copiers, as the screen counts it. */
    public static class Group {
        private final List<CTMECopierInfoItem> copiers;

        Group(List<CTMECopierInfoItem> copiers) {
            this.copiers = copiers;
        }

        public boolean hasCopiers() {
            return !copiers.isEmpty();
        }

        public int count() {
            return copiers.size();
        }
    }

    /** The API key being entered for the copier, and the IPs it must be restricted to. */
    public static class Credentials {
        private APICredentials apiCredentials = new APICredentials();
        private String restrictedIps = "";

        public String apiKey() {
            return apiCredentials.getApiKey();
        }

        public String apiSecret() {
            return apiCredentials.getApiSecret();
        }

        public String passphrase() {
            return apiCredentials.getPassphrase();
        }

        public APICredentials apiCredentials() {
            return apiCredentials;
        }

        public boolean hasRestrictedIps() {
            return !restrictedIps.isEmpty();
        }

        public String restrictedIps() {
            return restrictedIps;
        }

        /** Starts entering a key with these values (empty strings for a new one). */
        public void set(APICredentials credentials, String restrictedIps) {
            apiCredentials = credentials;
            this.restrictedIps = restrictedIps != null ? restrictedIps : "";
        }
    }

    /** The account the key belongs to. */
    public static class Account {
        private final Credentials credentials = new Credentials();

        public Credentials credentials() {
            return credentials;
        }
    }

    private final ArrayList<CTMECopierInfoItem> copiers = new ArrayList<>();
    private CTMEUpdateCopierInfoRequest updateRequest;
    private final Account account = new Account();
    private KTAPIPermissionsItem apiPermissions = new KTAPIPermissionsItem();
    private boolean useSmLayout;
    private String marketType = "FUTURES";
    private boolean searchVisible = true;
    private CTMELiteUserStatsItem userStats;
    private boolean copyEnabled;
    private boolean selectSecondTab;
    private boolean canChooseApi;

    public ArrayList<CTMECopierInfoItem> getCopiers() {
        return copiers;
    }

    public void setCopiers(List<CTMECopierInfoItem> items) {
        copiers.clear();
        copiers.addAll(items);
    }

    public Group getGroup() {
        return new Group(copiers);
    }

    /** The id of the copier being edited ("" for a new one or none). */
    public String getId() {
        return updateRequest != null ? updateRequest.copierInfo().getId() : "";
    }

    public CTMEUpdateCopierInfoRequest getUpdateRequest() {
        return updateRequest;
    }

    public CTMEUpdateCopierInfoRequest updateRequest() {
        return updateRequest;
    }

    public void setUpdateRequest(CTMEUpdateCopierInfoRequest updateRequest) {
        this.updateRequest = updateRequest;
    }

    public Account account() {
        return account;
    }

    /** Starts entering a key with these values (empty strings for a new one). */
    public void setCredentials(APICredentials credentials, String restrictedIps) {
        account.credentials.set(credentials, restrictedIps);
    }

    public KTAPIPermissionsItem getApiPermissions() {
        return apiPermissions;
    }

    public void setApiPermissions(KTAPIPermissionsItem apiPermissions) {
        this.apiPermissions = apiPermissions;
    }

    public boolean getUseSmLayout() {
        return useSmLayout;
    }

    public void setUseSmLayout(boolean useSmLayout) {
        this.useSmLayout = useSmLayout;
    }

    public String getMarketType() {
        return marketType;
    }

    public void setMarketType(String marketType) {
        this.marketType = marketType;
    }

    public boolean isSpotSelected() {
        return "EXCHANGE".equals(marketType);
    }

    public boolean isSearchVisible() {
        return searchVisible;
    }

    public void setSearchVisible(boolean searchVisible) {
        this.searchVisible = searchVisible;
    }

    /** The master found by the search, for the selected market type; null when none was. */
    public CTMELiteUserStatsItem userStats() {
        return userStats;
    }

    public void setUserStats(CTMELiteUserStatsItem userStats) {
        this.userStats = userStats;
    }

    public boolean isCopyEnabled() {
        return copyEnabled;
    }

    public void setCopyEnabled(boolean copyEnabled) {
        this.copyEnabled = copyEnabled;
    }

    public boolean shouldSelectSecondTab() {
        return selectSecondTab;
    }

    public void setSelectSecondTab(boolean selectSecondTab) {
        this.selectSecondTab = selectSecondTab;
    }

    public boolean canChooseApi() {
        return canChooseApi;
    }

    public void setCanChooseApi(boolean canChooseApi) {
        this.canChooseApi = canChooseApi;
    }
}
