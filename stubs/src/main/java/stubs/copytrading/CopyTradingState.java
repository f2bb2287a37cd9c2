/*
 * State of the copy-trading server stand-in (see CopyTradingServer): users with the copy-trading products the server
 * has on record for them, signal channels with their signals, the users' signal copiers with their settings, API keys,
 * orders, positions and wallet, channel memberships, the users' Bk accounts (a master and copiers, each with its
 * settings, key, positions, orders and wallet), the ME masters (their results, positions and orders per trading mode)
 * with the users' ME copiers of them (settings, key, copied positions, orders and wallet), and the exchange API keys
 * the server can check.
 */
package stubs.copytrading;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CopyTradingState {

    public static class Channel {
        String id;
        String title;
        String imagePath = "";
        boolean vip;
        String k5Value;
        String link;
        final transient List<Signal> signals = new ArrayList<>();
    }

    public static class Signal {
        String symbol;
        String side;
        double entry;
        double stopLoss;
        boolean open;
    }

    public static class Order {
        String symbol;
        String side;
        double size;
        double price;
        boolean open;
    }

    public static class Position {
        String symbol;
        String side;
        double size;
        double entryPrice;
        double leverage;
    }

    /** The exchange rights of an API key the server can check (keys it doesn't know are refused). */
    public static class ApiKey {
        final String secret;
        final String passphrase;
        final boolean spotTrading;
        final boolean futuresTrading;

        ApiKey(String secret, String passphrase, boolean spotTrading, boolean futuresTrading) {
            this.secret = secret;
            this.passphrase = passphrase;
            this.spotTrading = spotTrading;
            this.futuresTrading = futuresTrading;
        }
    }

    /** An account that holds an exchange key (a signal copier, an ME copier, a Bk account); an empty key clears it. */
    interface KeyHolder {
        void keepKey(String key, boolean spotValid, boolean futuresValid);
    }

    static String preview(String key) {
        return key.substring(0, Math.min(8, key.length()));
    }

    /** A signal copier, in the JSON shape the app reads. */
    public static class Copier implements KeyHolder {
        String id;
        Channel channel;
        boolean configured;
        String marketType = "FUTURES";
        boolean virtual;
        boolean paused;
        boolean membershipCheck;
        String apiKeyPreview = "";
        boolean spotApiValid;
        boolean futuresApiValid;
        boolean spotEnabled;
        boolean futuresEnabled = true;
        boolean slToBreakEven;
        boolean forceMinTrade;
        boolean closeOppositeSignal;
        String balanceType = "BALANCE_FIXED";
        String slType = "CHANNEL";
        String tgType = "CHANNEL";
        String leverageType = "LEVERAGE_FIXED";
        double balancePercentage;
        double fiatPerTrade = 10;
        double maxOpenFiat = 100;
        int maxTargets = 3;
        int maxOpenPositions = 5;
        int maxDailyPositions = 10;
        double maxLossFiat;
        double maxLossPositionFiat;
        double maxDailyInvest;
        double customStopLoss;
        double fixedLeverage = 5;
        boolean updateLeverage = true;
        int customTargetsCount;
        double[] customTargets = new double[9];
        transient String apiKey = "";
        transient final List<Order> orders = new ArrayList<>();
        transient final List<Position> positions = new ArrayList<>();
        transient final Map<String, Double> wallet = new LinkedHashMap<>();

        public boolean isPaused() {
            return paused;
        }

        public double fiatPerTrade() {
            return fiatPerTrade;
        }

        public String apiKeyPreview() {
            return apiKeyPreview;
        }

        @Override
        public void keepKey(String key, boolean spotValid, boolean futuresValid) {
            apiKey = key;
            apiKeyPreview = preview(key);
            spotApiValid = spotValid;
            futuresApiValid = futuresValid;
        }

        /** Settings back to the channel's defaults; the API key stays. */
        void reset() {
            Copier fresh = new Copier();
            configured = false;
            paused = false;
            spotEnabled = fresh.spotEnabled;
            futuresEnabled = fresh.futuresEnabled;
            slToBreakEven = false;
            forceMinTrade = false;
            closeOppositeSignal = false;
            balanceType = fresh.balanceType;
            slType = fresh.slType;
            tgType = fresh.tgType;
            leverageType = fresh.leverageType;
            balancePercentage = 0;
            fiatPerTrade = fresh.fiatPerTrade;
            maxOpenFiat = fresh.maxOpenFiat;
            maxTargets = fresh.maxTargets;
            maxOpenPositions = fresh.maxOpenPositions;
            maxDailyPositions = fresh.maxDailyPositions;
            maxLossFiat = 0;
            maxLossPositionFiat = 0;
            maxDailyInvest = 0;
            customStopLoss = 0;
            fixedLeverage = fresh.fixedLeverage;
            updateLeverage = true;
            customTargetsCount = 0;
            customTargets = new double[9];
        }
    }

    /** A position of a Bk account, in the JSON shape the app reads; ignored ones are left out of its answers. */
    public static class BkPosition {
        String id;
        String symbol;
        String side;
        double size;
        double entryPrice;
        double closePrice;
        double leverage;
        double pnl;
        boolean open;
        transient boolean ignored;
    }

    public static class BkStats {
        double roe;
        double profit;
        double openProfit;
        int tradeCount;
        double winRate;
    }

    /** A Bk account (the master or a copier), in the JSON shape the app reads. */
    public static class BkUser implements KeyHolder {
        String id;
        boolean master;
        boolean configured;
        String alias = "";
        String email = "";
        String notes = "";
        boolean spotEnabled;
        boolean futuresEnabled;
        boolean paused;
        boolean cancelUnfilled;
        boolean copyOnFill;
        String apiKeyPreview = "";
        boolean spotApiValid;
        boolean futuresApiValid;
        String lastChecked = "";
        BkStats stats;
        transient String apiKey = "";
        transient final List<BkPosition> positions = new ArrayList<>();
        transient final List<Order> orders = new ArrayList<>();
        transient final Map<String, Double> wallet = new LinkedHashMap<>();

        public boolean isConfigured() {
            return configured;
        }

        public boolean isPaused() {
            return paused;
        }

        public String alias() {
            return alias;
        }

        public String email() {
            return email;
        }

        public String notes() {
            return notes;
        }

        public String apiKeyPreview() {
            return apiKeyPreview;
        }

        @Override
        public void keepKey(String key, boolean spotValid, boolean futuresValid) {
            apiKey = key;
            apiKeyPreview = preview(key);
            spotApiValid = spotValid;
            futuresApiValid = futuresValid;
        }

        /** The position with that id, or null. */
        public BkPosition position(String positionId) {
            for (BkPosition position : positions) {
                if (position.id.equals(positionId)) {
                    return position;
                }
            }
            return null;
        }

        public boolean isOpen(String positionId) {
            BkPosition position = position(positionId);
            return position != null && position.open;
        }

        public boolean isIgnored(String positionId) {
            BkPosition position = position(positionId);
            return position != null && position.ignored;
        }

        /** Settings back to an unconfigured account; the key and the positions stay. */
        void reset() {
            configured = false;
            paused = false;
            spotEnabled = false;
            futuresEnabled = false;
            cancelUnfilled = false;
            copyOnFill = false;
        }
    }

    /** A position of an ME account (a master's or a copier's), in the JSON shape the app reads. */
    public static class MePosition {
        String id;
        String symbol;
        String side;
        double size;
        double entryPrice;
        double closePrice;
        double leverage;
        double pnl;
        boolean open;
        transient boolean ignored;
    }

    /** An order of an ME account, in the JSON shape the app reads (side BUY/SELL, status as the app's order status). */
    public static class MeOrder {
        String orderId;
        String symbol;
        String side;
        String status;
        String amount;
        String price;
        String finishDate;
    }

    /** A master's results in one trading mode, in the JSON shape of the ranking and the search. */
    public static class MeStats {
        String userId;
        String alias;
        String k5Value;
        boolean premium;
        double roe;
        double netProfit;
        double openProfit;
        double winRate;
        int tradeCount;
    }

    /** A master others can copy: results, positions and orders per trading mode ("EXCHANGE", "FUTURES"). */
    public static class MeMaster {
        String userId;
        String alias;
        String k5Value;
        boolean premium;
        final Map<String, MeStats> stats = new LinkedHashMap<>();
        final Map<String, List<MePosition>> positions = new LinkedHashMap<>();
        final Map<String, List<MeOrder>> orders = new LinkedHashMap<>();
    }

    /** A user's ME copier of a master, in the JSON shape the app reads (apiKey is the start of the key). */
    public static class MeCopier implements KeyHolder {
        String id;
        String alias = "";
        String masterId = "";
        String masterAlias = "";
        String masterK5Value = "";
        String tradingMode = "FUTURES";
        boolean existing;
        boolean virtual;
        boolean paused;
        boolean spotEnabled;
        boolean futuresEnabled = true;
        String balanceType = "BALANCE_FIXED";
        double fixedBalance = 10;
        double balancePercentage;
        String leverageType = "LEVERAGE_FIXED";
        double leverage = 1;
        boolean leverageEnabled = true;
        double maxOpenFiat = 100;
        int maxOpenPositions = 5;
        double maxLossFiat;
        double maxLossPositionFiat;
        boolean cancelUnfilled;
        boolean copyOnFill;
        String apiKey = "";
        boolean spotApiValid;
        boolean futuresApiValid;
        transient String fullApiKey = "";
        transient List<MePosition> positions = new ArrayList<>();
        transient List<MeOrder> orders = new ArrayList<>();
        transient Map<String, Double> wallet = new LinkedHashMap<>();

        public String alias() {
            return alias;
        }

        public boolean isPaused() {
            return paused;
        }

        public double fixedBalance() {
            return fixedBalance;
        }

        public String apiKeyPreview() {
            return apiKey;
        }

        @Override
        public void keepKey(String key, boolean spotValid, boolean futuresValid) {
            fullApiKey = key;
            apiKey = preview(key);
            spotApiValid = spotValid;
            futuresApiValid = futuresValid;
        }

        /** The position with that id, or null. */
        public MePosition position(String positionId) {
            for (MePosition position : positions) {
                if (position.id.equals(positionId)) {
                    return position;
                }
            }
            return null;
        }

        public boolean isIgnored(String positionId) {
            MePosition position = position(positionId);
            return position != null && position.ignored;
        }

        /** Settings back to a new copier's (fixed 10 USDT, 1x, limits as new, not paused); master, key and positions stay. */
        void reset() {
            MeCopier fresh = new MeCopier();
            paused = false;
            balanceType = fresh.balanceType;
            fixedBalance = fresh.fixedBalance;
            balancePercentage = 0;
            leverageType = fresh.leverageType;
            leverage = fresh.leverage;
            leverageEnabled = true;
            maxOpenFiat = fresh.maxOpenFiat;
            maxOpenPositions = fresh.maxOpenPositions;
            maxLossFiat = 0;
            maxLossPositionFiat = 0;
            cancelUnfilled = false;
            copyOnFill = false;
        }
    }

    public static class User {
        final Set<String> products = new HashSet<>();
        final Set<String> memberships = new HashSet<>();
        final List<Copier> copiers = new ArrayList<>();
        BkUser bkMaster;
        final List<BkUser> bkCopiers = new ArrayList<>();
        final List<MeCopier> meCopiers = new ArrayList<>();
    }

    final Map<String, Channel> channels = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, ApiKey> apiKeys = new LinkedHashMap<>();
    final Map<String, MeMaster> masters = new LinkedHashMap<>();
    /** The addresses the server trades from, which a restricted API key must allow. */
    final List<String> restrictedIps = new ArrayList<>(List.of("127.0.0.1"));
    private int nextCopierId = 1;
    private int nextBkId = 1;
    private int nextMeId = 1;

    /** Starting data: two channels with signals, the exchange stand-in's API key, a user with two copiers and no product. */
    public static CopyTradingState withStartingData() {
        CopyTradingState state = new CopyTradingState();
        Channel alpha = state.addChannel("ch-alpha", "Alpha Signals", true, "K5 4.8");
        state.addSignal(alpha, "BTCUSDT", "LONG", 64000, 62000, true);
        state.addSignal(alpha, "ETHUSDT", "SHORT", 3400, 3550, false);
        Channel beta = state.addChannel("ch-beta", "Beta Futures", false, "K5 3.9");
        state.addSignal(beta, "SOLUSDT", "LONG", 150, 140, true);
        state.addApiKey("bg_standin_key_0001", "standin-secret-0001", "standinpass", true, true);
        state.addCopier("ct-user-1", "ch-alpha", false);
        state.addCopier("ct-user-1", "ch-beta", true);
        state.addBkMaster("ct-user-1", "Main account");
        state.addBkCopier("ct-user-1", "Client A", "client.a@example.com");
        MeMaster whale = state.addMaster("m-whale", "CryptoWhale", "K5 4.6", true);
        state.addMasterStats(whale, "FUTURES", 0.42, 1250, 80, 0.71, 48);
        state.addMasterStats(whale, "EXCHANGE", 0.12, 300, 10, 0.65, 20);
        state.addMasterPosition(whale, "FUTURES", "BTCUSDT", "LONG", 0.05, 63000, 0, 10, 95, true);
        state.addMasterPosition(whale, "FUTURES", "ETHUSDT", "SHORT", 1, 3500, 3300, 5, 200, false);
        state.addMasterOrder(whale, "FUTURES", "BTCUSDT", "BUY", "FILLED", "0.05", "63000");
        MeMaster steady = state.addMaster("m-steady", "SteadyHands", "K5 3.8", false);
        state.addMasterStats(steady, "FUTURES", 0.18, 2100, -20, 0.83, 120);
        state.addMasterStats(steady, "EXCHANGE", 0.25, 500, 5, 0.6, 30);
        state.addMasterPosition(steady, "EXCHANGE", "SOLUSDT", "LONG", 3, 150, 0, 1, 12, true);
        state.addMasterOrder(steady, "EXCHANGE", "SOLUSDT", "BUY", "OPEN", "3", "140");
        MeCopier whaleCopy = state.addMeCopier("ct-user-1", "m-whale", "FUTURES", "Whale copy");
        whaleCopy.positions.add(mePosition(whaleCopy.id + "-p2", "ETHUSDT", "SHORT", 0.003, 3500, 3300, 1, 0.6, false));
        return state;
    }

    public synchronized Channel addChannel(String id, String title, boolean vip, String k5Value) {
        Channel channel = new Channel();
        channel.id = id;
        channel.title = title;
        channel.vip = vip;
        channel.k5Value = k5Value;
        channel.link = "https://t.me/" + id;
        channels.put(id, channel);
        return channel;
    }

    public synchronized void addSignal(Channel channel, String symbol, String side, double entry, double stopLoss, boolean open) {
        Signal signal = new Signal();
        signal.symbol = symbol;
        signal.side = side;
        signal.entry = entry;
        signal.stopLoss = stopLoss;
        signal.open = open;
        channel.signals.add(signal);
    }

    public synchronized void addApiKey(String key, String secret, String passphrase, boolean spotTrading, boolean futuresTrading) {
        apiKeys.put(key, new ApiKey(secret, passphrase, spotTrading, futuresTrading));
    }

    /** A new copier of a channel for a user (what subscribing to a channel in the marketplace makes). */
    public synchronized String addCopier(String userId, String channelId, boolean virtual) {
        Copier copier = new Copier();
        copier.id = "cp-" + (nextCopierId++);
        copier.channel = channels.get(channelId);
        copier.virtual = virtual;
        copier.membershipCheck = copier.channel.vip && !virtual;
        if (!virtual) {
            Order order = new Order();
            order.symbol = "BTCUSDT";
            order.side = "BUY";
            order.size = 0.001;
            order.price = 63000;
            order.open = true;
            copier.orders.add(order);
            copier.wallet.put("USDT", 250.0);
        }
        user(userId).copiers.add(copier);
        return copier.id;
    }

    /**
     * Records a paid product for a user: a test's own call, or a purchase the store stand-in confirms (sold only after a
     * test's own call); the stand-in starts with none.
     */
    public synchronized void grantProduct(String userId, String productId) {
        user(userId).products.add(productId);
    }

    public synchronized void addMembership(String userId, String channelId) {
        user(userId).memberships.add(channelId);
    }

    public synchronized List<Copier> copiers(String userId) {
        return new ArrayList<>(user(userId).copiers);
    }

    public synchronized Copier copier(String userId, String copierId) {
        for (Copier copier : user(userId).copiers) {
            if (copier.id.equals(copierId)) {
                return copier;
            }
        }
        return null;
    }

    /** A configured Bk master on the stand-in's key, with results, an open and a closed position. */
    public synchronized BkUser addBkMaster(String userId, String alias) {
        BkUser master = newBkUser(true, alias);
        master.stats = new BkStats();
        master.stats.roe = 0.125;
        master.stats.profit = 42.5;
        master.stats.openProfit = -3.2;
        master.stats.tradeCount = 25;
        master.stats.winRate = 0.6;
        user(userId).bkMaster = master;
        return master;
    }

    /** A configured Bk copier (futures) on the stand-in's key, with an open and a closed position. */
    public synchronized BkUser addBkCopier(String userId, String alias, String email) {
        BkUser copier = newBkUser(false, alias);
        copier.email = email;
        user(userId).bkCopiers.add(copier);
        return copier;
    }

    private BkUser newBkUser(boolean master, String alias) {
        BkUser bk = new BkUser();
        bk.id = "bk-" + (nextBkId++);
        bk.master = master;
        bk.configured = true;
        bk.alias = alias;
        bk.futuresEnabled = true;
        bk.spotEnabled = master;
        bk.apiKey = "bg_standin_key_0001";
        bk.apiKeyPreview = "bg_stand";
        bk.spotApiValid = true;
        bk.futuresApiValid = true;
        bk.lastChecked = "2026-01-05 10:00";
        bk.positions.add(bkPosition(bk.id + "-p1", "BTCUSDT", "LONG", 0.01, 63000, 0, 5, 12.5, true));
        bk.positions.add(bkPosition(bk.id + "-p2", "ETHUSDT", "SHORT", 0.5, 3500, 3400, 3, 50, false));
        Order order = new Order();
        order.symbol = "BTCUSDT";
        order.side = "BUY";
        order.size = 0.002;
        order.price = 61000;
        order.open = true;
        bk.orders.add(order);
        bk.wallet.put("USDT", 500.0);
        return bk;
    }

    private static BkPosition bkPosition(String id, String symbol, String side, double size, double entry, double close,
                                         double leverage, double pnl, boolean open) {
        BkPosition position = new BkPosition();
        position.id = id;
        position.symbol = symbol;
        position.side = side;
        position.size = size;
        position.entryPrice = entry;
        position.closePrice = close;
        position.leverage = leverage;
        position.pnl = pnl;
        position.open = open;
        return position;
    }

    /** A new unconfigured Bk copier, as "add copier" makes it. */
    synchronized BkUser newBkCopier(String userId) {
        BkUser copier = new BkUser();
        copier.id = "bk-" + (nextBkId++);
        user(userId).bkCopiers.add(copier);
        return copier;
    }

    public synchronized BkUser bkMaster(String userId) {
        User user = user(userId);
        if (user.bkMaster == null) {
            user.bkMaster = new BkUser();
            user.bkMaster.id = "bk-" + (nextBkId++);
            user.bkMaster.master = true;
        }
        return user.bkMaster;
    }

    public synchronized List<BkUser> bkCopiers(String userId) {
        return new ArrayList<>(user(userId).bkCopiers);
    }

    /** The user's Bk account with that id (master or copier), or null. */
    public synchronized BkUser bkUser(String userId, String bkId) {
        if (bkMaster(userId).id.equals(bkId)) {
            return bkMaster(userId);
        }
        for (BkUser copier : user(userId).bkCopiers) {
            if (copier.id.equals(bkId)) {
                return copier;
            }
        }
        return null;
    }

    public synchronized MeMaster addMaster(String userId, String alias, String k5Value, boolean premium) {
        MeMaster master = new MeMaster();
        master.userId = userId;
        master.alias = alias;
        master.k5Value = k5Value;
        master.premium = premium;
        masters.put(userId, master);
        return master;
    }

    public synchronized void addMasterStats(MeMaster master, String mode, double roe, double netProfit, double openProfit,
                                            double winRate, int tradeCount) {
        MeStats stats = new MeStats();
        stats.userId = master.userId;
        stats.alias = master.alias;
        stats.k5Value = master.k5Value;
        stats.premium = master.premium;
        stats.roe = roe;
        stats.netProfit = netProfit;
        stats.openProfit = openProfit;
        stats.winRate = winRate;
        stats.tradeCount = tradeCount;
        master.stats.put(mode, stats);
    }

    public synchronized void addMasterPosition(MeMaster master, String mode, String symbol, String side, double size,
                                               double entry, double close, double leverage, double pnl, boolean open) {
        List<MePosition> list = master.positions.computeIfAbsent(mode, m -> new ArrayList<>());
        list.add(mePosition(master.userId + "-p" + (list.size() + 1), symbol, side, size, entry, close, leverage, pnl, open));
    }

    public synchronized void addMasterOrder(MeMaster master, String mode, String symbol, String side, String status,
                                            String amount, String price) {
        List<MeOrder> list = master.orders.computeIfAbsent(mode, m -> new ArrayList<>());
        MeOrder order = new MeOrder();
        order.orderId = master.userId + "-o" + (list.size() + 1);
        order.symbol = symbol;
        order.side = side;
        order.status = status;
        order.amount = amount;
        order.price = price;
        order.finishDate = "2026-01-05 10:00";
        list.add(order);
    }

    private static MePosition mePosition(String id, String symbol, String side, double size, double entry, double close,
                                         double leverage, double pnl, boolean open) {
        MePosition position = new MePosition();
        position.id = id;
        position.symbol = symbol;
        position.side = side;
        position.size = size;
        position.entryPrice = entry;
        position.closePrice = close;
        position.leverage = leverage;
        position.pnl = pnl;
        position.open = open;
        return position;
    }

    /** A copier of a master in a mode on the stand-in's key, as the server keeps one it has added. */
    public synchronized MeCopier addMeCopier(String userId, String masterId, String mode, String alias) {
        MeCopier copier = new MeCopier();
        copier.alias = alias;
        copier.masterId = masterId;
        copier.tradingMode = mode;
        copier.spotEnabled = "EXCHANGE".equals(mode);
        copier.futuresEnabled = !copier.spotEnabled;
        copier.fullApiKey = "bg_standin_key_0001";
        copier.apiKey = "bg_stand";
        copier.spotApiValid = true;
        copier.futuresApiValid = true;
        return newMeCopier(userId, copier);
    }

    /**
     * Keeps a copier the user adds: a new id, the master's names, the master's open positions of its mode copied at its
     * own fixed size (or the master's size), an order for each and a wallet (none for a virtual copier).
     */
    synchronized MeCopier newMeCopier(String userId, MeCopier copier) {
        MeMaster master = masters.get(copier.masterId);
        copier.id = "me-" + (nextMeId++);
        copier.existing = true;
        copier.masterAlias = master.alias;
        copier.masterK5Value = master.k5Value;
        for (MePosition p : master.positions.getOrDefault(copier.tradingMode, new ArrayList<>())) {
            if (p.open) {
                double size = copier.balanceType.equals("BALANCE_FIXED") ? copier.fixedBalance / p.entryPrice : p.size;
                copier.positions.add(mePosition(copier.id + "-p" + (copier.positions.size() + 1), p.symbol, p.side, size,
                        p.entryPrice, 0, copier.leverage, 0, true));
                MeOrder order = new MeOrder();
                order.orderId = copier.id + "-o" + (copier.orders.size() + 1);
                order.symbol = p.symbol;
                order.side = p.side.equals("SHORT") ? "SELL" : "BUY";
                order.status = "FILLED";
                order.amount = String.valueOf(size);
                order.price = String.valueOf(p.entryPrice);
                order.finishDate = "2026-01-05 10:00";
                copier.orders.add(order);
            }
        }
        if (!copier.virtual) {
            copier.wallet.put("USDT", 200.0);
        }
        user(userId).meCopiers.add(copier);
        return copier;
    }

    public synchronized List<MeCopier> meCopiers(String userId) {
        return new ArrayList<>(user(userId).meCopiers);
    }

    public synchronized MeCopier meCopier(String userId, String copierId) {
        for (MeCopier copier : user(userId).meCopiers) {
            if (copier.id.equals(copierId)) {
                return copier;
            }
        }
        return null;
    }

    public synchronized boolean hasProduct(String userId, String productId) {
        return user(userId).products.contains(productId);
    }

    synchronized User user(String userId) {
        return users.computeIfAbsent(userId, id -> new User());
    }
}
