/*
 * State of the copy-trading server stand-in (see CopyTradingServer): users with the copy-trading products the server
 * has on record for them, signal channels with their signals, the users' signal copiers with their settings, API keys,
 * orders, positions and wallet, channel memberships, the users' Bk accounts (a master and copiers, each with its
 * settings, key, positions, orders and wallet), and the exchange API keys the server can check.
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

    /** A signal copier, in the JSON shape the app reads. */
    public static class Copier {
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
    public static class BkUser {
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

    public static class User {
        final Set<String> products = new HashSet<>();
        final Set<String> memberships = new HashSet<>();
        final List<Copier> copiers = new ArrayList<>();
        BkUser bkMaster;
        final List<BkUser> bkCopiers = new ArrayList<>();
    }

    final Map<String, Channel> channels = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, ApiKey> apiKeys = new LinkedHashMap<>();
    /** The addresses the server trades from, which a restricted API key must allow. */
    final List<String> restrictedIps = new ArrayList<>(List.of("127.0.0.1"));
    private int nextCopierId = 1;
    private int nextBkId = 1;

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

    /** Records a paid product for a user; only a test's own call does this (the stand-in starts with none). */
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

    public synchronized boolean hasProduct(String userId, String productId) {
        return user(userId).products.contains(productId);
    }

    synchronized User user(String userId) {
        return users.computeIfAbsent(userId, id -> new User());
    }
}
