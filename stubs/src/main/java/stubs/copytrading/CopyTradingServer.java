/*
 * Stands in for the app's copy-trading server (signal channels, the user's signal copiers and their settings, API keys,
 * signals, orders, positions and wallets of the copiers, channel memberships, the products a user paid for and the
 * affiliate link), whose address the code doesn't name: the app reaches it through the server address setting. It
 * answers from CopyTradingState, in the JSON shapes the app's copy-trading models parse, inside {"code":0,"data":...};
 * a refusal is {"code":<http status>,"msg":...}. The user is the X-User-Id header; the signal copier endpoints need the
 * signal product (ctsg_product_1) on record for that user, the Bk endpoints (a master account and the copier accounts
 * the user holds keys for) the copy-trading product (ctme_product_1), and so do the ME endpoints (the masters ranking and
 * search, a master's account, the user's copiers of masters with their settings, keys, account, wallet and ignored
 * positions). A purchase the app reports (POST purchases) is kept once the store stand-in confirms its token.
 */
package stubs.copytrading;

import com.android.billingclient.api.BillingClient;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import stubs.copytrading.CopyTradingState.ApiKey;
import stubs.copytrading.CopyTradingState.BkPosition;
import stubs.copytrading.CopyTradingState.BkUser;
import stubs.copytrading.CopyTradingState.Copier;
import stubs.copytrading.CopyTradingState.MeCopier;
import stubs.copytrading.CopyTradingState.MeMaster;
import stubs.copytrading.CopyTradingState.MePosition;
import stubs.copytrading.CopyTradingState.MeStats;
import stubs.copytrading.CopyTradingState.Order;
import stubs.copytrading.CopyTradingState.Position;
import stubs.copytrading.CopyTradingState.Signal;

/** The stand-in copy-trading server; ExchangeServer serves it by path on the one server address. */
public class CopyTradingServer extends Dispatcher {
    public static final String SG_PRODUCT = "ctsg_product_1";
    public static final String ME_PRODUCT = "ctme_product_1";
    static final Gson GSON = new Gson();

    public final CopyTradingState state;

    public CopyTradingServer(CopyTradingState state) {
        this.state = state;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        String userId = request.getHeader("X-User-Id");
        if (!path.startsWith("/copytrading/v1/")) {
            return error(404, "unknown path " + path);
        }
        if (userId == null || userId.isEmpty()) {
            return error(401, "not signed in");
        }
        String[] parts = path.substring("/copytrading/v1/".length()).split("/");
        JsonObject body = new JsonObject();
        String text = request.getBody().readUtf8();
        if (!text.isEmpty()) {
            body = JsonParser.parseString(text).getAsJsonObject();
        }
        synchronized (state) {
            if (parts[0].equals("access")) {
                JsonObject access = new JsonObject();
                access.addProperty("ctsg", state.hasProduct(userId, SG_PRODUCT));
                access.addProperty("ctme", state.hasProduct(userId, ME_PRODUCT));
                return ok(access);
            }
            if (parts[0].equals("purchases")) {
                String productId = body.get("productId").getAsString();
                if (!BillingClient.isSold(body.get("purchaseToken").getAsString(), productId)) {
                    return error(403, "purchase not confirmed by the store");
                }
                state.grantProduct(userId, productId);
                return ok(new JsonObject());
            }
            if (parts[0].equals("affiliate")) {
                JsonObject link = new JsonObject();
                link.addProperty("link", "https://ref.standin.local/" + userId);
                return ok(link);
            }
            if (parts[0].equals("sg")) {
                if (!state.hasProduct(userId, SG_PRODUCT)) {
                    return error(403, "signal copy trading not purchased");
                }
                return signalCopiers(userId, parts, request, body);
            }
            if (parts[0].equals("bk")) {
                if (!state.hasProduct(userId, ME_PRODUCT)) {
                    return error(403, "copy trading not purchased");
                }
                return bkUsers(userId, parts, request, body);
            }
            if (parts[0].equals("me")) {
                if (!state.hasProduct(userId, ME_PRODUCT)) {
                    return error(403, "copy trading not purchased");
                }
                return masterCopiers(userId, parts, request, body);
            }
        }
        return error(404, "unknown path " + path);
    }

    private MockResponse signalCopiers(String userId, String[] parts, RecordedRequest request, JsonObject body) {
        if (parts.length == 2 && parts[1].equals("copiers")) {
            JsonObject list = new JsonObject();
            list.add("copiers", GSON.toJsonTree(state.copiers(userId)));
            return ok(list);
        }
        if (parts.length < 4 || !parts[1].equals("copiers")) {
            return error(404, "unknown path");
        }
        Copier copier = state.copier(userId, parts[2]);
        if (copier == null) {
            return error(404, "no copier " + parts[2]);
        }
        String action = parts[3];
        String status = request.getRequestUrl().queryParameter("status");
        switch (action) {
            case "update":
                String refusal = update(copier, body);
                return refusal == null ? ok(GSON.toJsonTree(copier)) : error(400, refusal);
            case "pause":
                copier.paused = body.get("paused").getAsBoolean();
                return ok(GSON.toJsonTree(copier));
            case "reset":
                copier.reset();
                return ok(GSON.toJsonTree(copier));
            case "delete":
                state.user(userId).copiers.remove(copier);
                return ok(new JsonObject());
            case "keys":
                if (parts.length == 5 && parts[4].equals("delete")) {
                    copier.keepKey("", false, false);
                    return ok(GSON.toJsonTree(copier));
                }
                return setKeys(copier, body, "copier");
            case "membership":
                boolean member = state.user(userId).memberships.contains(copier.channel.id);
                if (member) {
                    copier.membershipCheck = false;
                }
                JsonObject result = new JsonObject();
                result.addProperty("member", member);
                return ok(result);
            case "signals":
                return ok(signals(copier.channel, status));
            case "channel-signals":
                return ok(signals(copier.channel, status));
            case "orders":
                return ok(orders(copier.orders, status));
            case "positions":
                return ok(GSON.toJsonTree(copier.positions));
            case "wallet":
                return ok(wallet(copier.wallet));
            default:
                return error(404, "unknown action " + action);
        }
    }

    private MockResponse bkUsers(String userId, String[] parts, RecordedRequest request, JsonObject body) {
        if (parts.length < 2 || !parts[1].equals("users")) {
            return error(404, "unknown path");
        }
        if (parts.length == 2) {
            JsonObject data = new JsonObject();
            data.add("masterUser", GSON.toJsonTree(state.bkMaster(userId)));
            data.add("copiers", GSON.toJsonTree(state.bkCopiers(userId)));
            data.add("restrictedIps", GSON.toJsonTree(state.restrictedIps));
            return ok(data);
        }
        if (parts.length == 3 && parts[2].equals("add")) {
            return ok(GSON.toJsonTree(state.newBkCopier(userId)));
        }
        BkUser user = state.bkUser(userId, parts[2]);
        if (user == null || parts.length < 4) {
            return error(404, "no account " + parts[2]);
        }
        String status = request.getRequestUrl().queryParameter("status");
        switch (parts[3]) {
            case "update":
                String refusal = updateBk(user, body);
                return refusal == null ? ok(GSON.toJsonTree(user)) : error(400, refusal);
            case "pause":
                if (!user.configured) {
                    return error(400, "account not configured");
                }
                user.paused = body.get("paused").getAsBoolean();
                return ok(GSON.toJsonTree(user));
            case "reset":
                user.reset();
                return ok(GSON.toJsonTree(user));
            case "delete":
                if (user.master) {
                    user.reset();
                    user.keepKey("", false, false);
                    user.alias = "";
                    user.stats = null;
                    user.positions.clear();
                } else {
                    state.user(userId).bkCopiers.remove(user);
                }
                return ok(new JsonObject());
            case "keys":
                if (parts.length == 5 && parts[4].equals("delete")) {
                    user.keepKey("", false, false);
                    return ok(GSON.toJsonTree(user));
                }
                return setKeys(user, body, "user");
            case "positions":
                if (parts.length == 6) {
                    BkPosition position = user.position(parts[4]);
                    if (position == null) {
                        return error(404, "no position " + parts[4]);
                    }
                    if (parts[5].equals("close") && position.open) {
                        position.open = false;
                        position.closePrice = position.entryPrice;
                        return ok(new JsonObject());
                    }
                    if (parts[5].equals("ignore") && !position.open) {
                        position.ignored = true;
                        return ok(new JsonObject());
                    }
                    return error(400, "cannot " + parts[5] + " this position");
                }
                JsonArray positions = new JsonArray();
                for (BkPosition position : user.positions) {
                    if (!position.ignored) {
                        positions.add(GSON.toJsonTree(position));
                    }
                }
                return ok(positions);
            case "orders":
                return ok(orders(user.orders, status));
            case "wallet":
                return ok(wallet(user.wallet));
            default:
                return error(404, "unknown action " + parts[3]);
        }
    }

    private MockResponse masterCopiers(String userId, String[] parts, RecordedRequest request, JsonObject body) {
        String market = request.getRequestUrl().queryParameter("market");
        if (parts.length == 2 && parts[1].equals("ranking")) {
            return ok(GSON.toJsonTree(ranking(market, request.getRequestUrl().queryParameter("type"))));
        }
        if (parts.length == 3 && parts[1].equals("users") && parts[2].equals("search")) {
            String alias = request.getRequestUrl().queryParameter("alias").trim().toLowerCase(java.util.Locale.ROOT);
            for (MeMaster master : state.masters.values()) {
                if (master.alias.toLowerCase(java.util.Locale.ROOT).contains(alias) && master.stats.containsKey(market)) {
                    return ok(GSON.toJsonTree(master.stats.get(market)));
                }
            }
            return error(404, "no master " + alias);
        }
        if (parts.length == 3 && parts[1].equals("users")) {
            MeMaster master = state.masters.get(parts[2]);
            if (master == null) {
                return error(404, "no master " + parts[2]);
            }
            JsonObject account = new JsonObject();
            account.addProperty("userId", master.userId);
            account.addProperty("alias", master.alias);
            account.addProperty("k5Value", master.k5Value);
            account.add("stats", GSON.toJsonTree(master.stats));
            account.add("positions", GSON.toJsonTree(master.positions));
            account.add("orders", GSON.toJsonTree(master.orders));
            return ok(account);
        }
        if (parts.length < 2 || !parts[1].equals("copiers")) {
            return error(404, "unknown path");
        }
        if (parts.length == 2) {
            if (request.getMethod().equals("POST")) {
                MeCopier copier = GSON.fromJson(body.get("copier"), MeCopier.class);
                copier.apiKey = "";
                copier.spotApiValid = false;
                copier.futuresApiValid = false;
                copier.paused = false;
                if (!state.masters.containsKey(copier.masterId)) {
                    return error(400, "no master " + copier.masterId);
                }
                if (copier.alias == null || copier.alias.trim().isEmpty()) {
                    copier.alias = state.masters.get(copier.masterId).alias;
                }
                String refusal = checkMe(copier);
                return refusal == null ? ok(GSON.toJsonTree(state.newMeCopier(userId, copier))) : error(400, refusal);
            }
            JsonObject list = new JsonObject();
            list.add("copiers", GSON.toJsonTree(state.meCopiers(userId)));
            return ok(list);
        }
        MeCopier copier = state.meCopier(userId, parts[2]);
        if (copier == null || parts.length < 4) {
            return error(404, "no copier " + parts[2]);
        }
        switch (parts[3]) {
            case "update":
                String refusal = updateMe(copier, body);
                return refusal == null ? ok(GSON.toJsonTree(copier)) : error(400, refusal);
            case "pause":
                copier.paused = body.get("paused").getAsBoolean();
                return ok(GSON.toJsonTree(copier));
            case "reset":
                copier.reset();
                return ok(GSON.toJsonTree(copier));
            case "delete":
                state.user(userId).meCopiers.remove(copier);
                return ok(new JsonObject());
            case "keys":
                if (parts.length == 5 && parts[4].equals("delete")) {
                    copier.keepKey("", false, false);
                    return ok(GSON.toJsonTree(copier));
                }
                return setKeys(copier, body, "copier");
            case "account":
                return ok(copierAccount(copier));
            case "positions":
                MePosition position = parts.length == 6 ? copier.position(parts[4]) : null;
                if (position == null || !parts[5].equals("ignore")) {
                    return error(404, "unknown position action");
                }
                position.ignored = true;
                return ok(copierAccount(copier));
            case "wallet":
                return ok(wallet(copier.wallet));
            default:
                return error(404, "unknown action " + parts[3]);
        }
    }

    /** The masters with results in a market, best first by the ranking type (ROE when none is named). */
    private java.util.List<MeStats> ranking(String market, String type) {
        java.util.List<MeStats> items = new java.util.ArrayList<>();
        for (MeMaster master : state.masters.values()) {
            if (master.stats.containsKey(market)) {
                items.add(master.stats.get(market));
            }
        }
        java.util.Comparator<MeStats> order;
        if ("NET_PROFIT".equals(type)) {
            order = java.util.Comparator.comparingDouble(s -> s.netProfit);
        } else if ("WIN_RATE".equals(type)) {
            order = java.util.Comparator.comparingDouble(s -> s.winRate);
        } else {
            order = java.util.Comparator.comparingDouble(s -> s.roe);
        }
        items.sort(order.reversed());
        return items;
    }

    /** The copier's account as copied: the positions it still follows and its orders, under its trading mode. */
    private static JsonObject copierAccount(MeCopier copier) {
        JsonArray positions = new JsonArray();
        for (MePosition position : copier.positions) {
            if (!position.ignored) {
                positions.add(GSON.toJsonTree(position));
            }
        }
        JsonObject byMode = new JsonObject();
        byMode.add(copier.tradingMode, positions);
        JsonObject orders = new JsonObject();
        orders.add(copier.tradingMode, GSON.toJsonTree(copier.orders));
        JsonObject account = new JsonObject();
        account.addProperty("userId", copier.id);
        account.addProperty("alias", copier.alias);
        account.addProperty("k5Value", copier.masterK5Value);
        account.add("positions", byMode);
        account.add("orders", orders);
        return account;
    }

    /** Applies the settings named in "updateTypes" from "copier"; refuses what the server can't copy with. */
    private static String updateMe(MeCopier copier, JsonObject body) {
        JsonObject values = body.getAsJsonObject("copier");
        MeCopier next = GSON.fromJson(GSON.toJson(copier), MeCopier.class);
        for (JsonElement type : body.getAsJsonArray("updateTypes")) {
            switch (type.getAsString()) {
                case "ALIAS": next.alias = values.get("alias").getAsString().trim(); break;
                case "BALANCE_PERCENTAGE":
                case "FIAT_PER_TRADE":
                    next.balanceType = values.get("balanceType").getAsString();
                    next.fixedBalance = values.get("fixedBalance").getAsDouble();
                    next.balancePercentage = values.get("balancePercentage").getAsDouble();
                    break;
                case "UPDATE_LEVERAGE":
                case "LEVERAGE_VALUE":
                    next.leverageType = values.get("leverageType").getAsString();
                    next.leverage = values.get("leverage").getAsDouble();
                    next.leverageEnabled = values.get("leverageEnabled").getAsBoolean();
                    break;
                case "MAX_LOSS_FIAT": next.maxLossFiat = values.get("maxLossFiat").getAsDouble(); break;
                case "MAX_LOSS_POSITION_FIAT": next.maxLossPositionFiat = values.get("maxLossPositionFiat").getAsDouble(); break;
                case "MAX_OPEN_FIAT": next.maxOpenFiat = values.get("maxOpenFiat").getAsDouble(); break;
                case "MAX_OPEN_POSITIONS": next.maxOpenPositions = values.get("maxOpenPositions").getAsInt(); break;
                case "IS_VIRTUAL": next.virtual = values.get("virtual").getAsBoolean(); break;
                case "CANCEL_UNFILLED_AT_CLOSE": next.cancelUnfilled = values.get("cancelUnfilled").getAsBoolean(); break;
                case "COPY_ON_FILLED": next.copyOnFill = values.get("copyOnFill").getAsBoolean(); break;
                case "PAUSED": next.paused = values.get("paused").getAsBoolean(); break;
                case "COPY_SPOT_ENABLED":
                case "COPY_FUTURES_ENABLED":
                    next.spotEnabled = values.get("spotEnabled").getAsBoolean();
                    next.futuresEnabled = values.get("futuresEnabled").getAsBoolean();
                    next.tradingMode = values.get("tradingMode").getAsString();
                    break;
                default: return "unknown setting " + type.getAsString();
            }
        }
        String refusal = checkMe(next);
        if (refusal != null) {
            return refusal;
        }
        next.positions = copier.positions;
        next.orders = copier.orders;
        next.wallet = copier.wallet;
        next.fullApiKey = copier.fullApiKey;
        for (java.lang.reflect.Field f : MeCopier.class.getDeclaredFields()) {
            try {
                f.setAccessible(true);
                f.set(copier, f.get(next));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    /** The server's own checks of a copier's settings. */
    private static String checkMe(MeCopier copier) {
        if (copier.alias.isEmpty()) {
            return "alias missing";
        }
        if (copier.spotEnabled == copier.futuresEnabled) {
            return "copy spot or futures";
        }
        if (copier.balanceType.equals("BALANCE_FIXED") && copier.fixedBalance <= 0) {
            return "invalid trade size";
        }
        if (copier.balanceType.equals("BALANCE_PERC") && (copier.balancePercentage <= 0 || copier.balancePercentage > 100)) {
            return "invalid balance percentage";
        }
        if (copier.futuresEnabled && copier.leverageType.equals("LEVERAGE_FIXED") && (copier.leverage < 1 || copier.leverage > 125)) {
            return "invalid leverage";
        }
        if (copier.maxOpenPositions < 1) {
            return "invalid max open positions";
        }
        return null;
    }

    /** Applies the settings named in "updateTypes" from "user"; refuses what the server can't keep. */
    private static String updateBk(BkUser user, JsonObject body) {
        JsonObject values = body.getAsJsonObject("user");
        BkUser next = GSON.fromJson(GSON.toJson(user), BkUser.class);
        for (JsonElement type : body.getAsJsonArray("updateTypes")) {
            switch (type.getAsString()) {
                case "ALIAS": next.alias = values.get("alias").getAsString().trim(); break;
                case "EMAIL": next.email = values.get("email").getAsString().trim(); break;
                case "NOTES": next.notes = values.get("notes").getAsString(); break;
                case "COPY_SPOT_ENABLED": next.spotEnabled = values.get("spotEnabled").getAsBoolean(); break;
                case "COPY_FUTURES_ENABLED": next.futuresEnabled = values.get("futuresEnabled").getAsBoolean(); break;
                case "PAUSED": next.paused = values.get("paused").getAsBoolean(); break;
                case "CANCEL_UNFILLED_AT_CLOSE": next.cancelUnfilled = values.get("cancelUnfilled").getAsBoolean(); break;
                case "COPY_ON_FILLED": next.copyOnFill = values.get("copyOnFill").getAsBoolean(); break;
                default: return "unknown setting " + type.getAsString();
            }
        }
        if (next.alias.isEmpty()) {
            return "alias missing";
        }
        if (!next.email.isEmpty() && !next.email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return "email not valid";
        }
        if (!next.spotEnabled && !next.futuresEnabled) {
            return "spot or futures must be enabled";
        }
        user.alias = next.alias;
        user.email = next.email;
        user.notes = next.notes;
        user.spotEnabled = next.spotEnabled;
        user.futuresEnabled = next.futuresEnabled;
        user.paused = next.paused;
        user.cancelUnfilled = next.cancelUnfilled;
        user.copyOnFill = next.copyOnFill;
        user.configured = true;
        return null;
    }

    private static JsonArray signals(CopyTradingState.Channel channel, String status) {
        JsonArray signals = new JsonArray();
        for (Signal signal : channel.signals) {
            if (status == null || signal.open == status.equals("open")) {
                signals.add(GSON.toJsonTree(signal));
            }
        }
        return signals;
    }

    /** Applies the settings named in "updateTypes" from "copier"; refuses values the server can't trade with. */
    private static String update(Copier copier, JsonObject body) {
        JsonObject values = body.getAsJsonObject("copier");
        JsonArray types = body.getAsJsonArray("updateTypes");
        Copier next = GSON.fromJson(GSON.toJson(copier), Copier.class);
        for (JsonElement type : types) {
            switch (type.getAsString()) {
                case "BALANCE_PERCENTAGE":
                case "FIAT_PER_TRADE":
                    next.balanceType = values.get("balanceType").getAsString();
                    next.balancePercentage = values.get("balancePercentage").getAsDouble();
                    next.fiatPerTrade = values.get("fiatPerTrade").getAsDouble();
                    break;
                case "MAX_OPEN_FIAT": next.maxOpenFiat = values.get("maxOpenFiat").getAsDouble(); break;
                case "UPDATE_LEVERAGE":
                    next.leverageType = values.get("leverageType").getAsString();
                    next.updateLeverage = values.get("updateLeverage").getAsBoolean();
                    break;
                case "LEVERAGE_VALUE": next.fixedLeverage = values.get("fixedLeverage").getAsDouble(); break;
                case "DEFAULT_STOP_LOSS":
                    next.slType = values.get("slType").getAsString();
                    next.customStopLoss = values.get("customStopLoss").getAsDouble();
                    break;
                case "MAX_TARGETS": next.maxTargets = values.get("maxTargets").getAsInt(); break;
                case "MAX_OPEN_POSITIONS": next.maxOpenPositions = values.get("maxOpenPositions").getAsInt(); break;
                case "MAX_DAILY_POSITIONS": next.maxDailyPositions = values.get("maxDailyPositions").getAsInt(); break;
                case "MAX_LOSS_FIAT": next.maxLossFiat = values.get("maxLossFiat").getAsDouble(); break;
                case "MAX_LOSS_POSITION_FIAT": next.maxLossPositionFiat = values.get("maxLossPositionFiat").getAsDouble(); break;
                case "MAX_DAILY_INVEST_FIAT": next.maxDailyInvest = values.get("maxDailyInvest").getAsDouble(); break;
                case "CUSTOM_TARGETS":
                    next.tgType = values.get("tgType").getAsString();
                    next.customTargetsCount = values.get("customTargetsCount").getAsInt();
                    next.customTargets = GSON.fromJson(values.get("customTargets"), double[].class);
                    break;
                case "SPOT_ENABLED": next.spotEnabled = values.get("spotEnabled").getAsBoolean(); break;
                case "FUTURES_ENABLED": next.futuresEnabled = values.get("futuresEnabled").getAsBoolean(); break;
                case "SL_TO_BREAK_EVEN": next.slToBreakEven = values.get("slToBreakEven").getAsBoolean(); break;
                case "FORCE_MIN_TRADE": next.forceMinTrade = values.get("forceMinTrade").getAsBoolean(); break;
                case "CLOSE_OPPOSITE_SIGNAL": next.closeOppositeSignal = values.get("closeOppositeSignal").getAsBoolean(); break;
                default: return "unknown setting " + type.getAsString();
            }
        }
        if (!next.spotEnabled && !next.futuresEnabled) {
            return "spot or futures must be enabled";
        }
        if (next.balanceType.equals("BALANCE_FIXED") ? next.fiatPerTrade <= 0 : next.balancePercentage <= 0 || next.balancePercentage > 100) {
            return "invalid trade size";
        }
        copy(next, copier);
        if (!copier.configured) {
            copier.configured = true;
            copier.marketType = copier.futuresEnabled ? "FUTURES" : "EXCHANGE";
        }
        return null;
    }

    private static void copy(Copier from, Copier to) {
        String apiKey = to.apiKey;
        java.util.List<Order> orders = new java.util.ArrayList<>(to.orders);
        java.util.List<Position> positions = new java.util.ArrayList<>(to.positions);
        Map<String, Double> wallet = new java.util.LinkedHashMap<>(to.wallet);
        for (java.lang.reflect.Field f : Copier.class.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isTransient(f.getModifiers())) continue;
            try {
                f.setAccessible(true);
                f.set(to, f.get(from));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        to.apiKey = apiKey;
        to.orders.clear();
        to.orders.addAll(orders);
        to.positions.clear();
        to.positions.addAll(positions);
        to.wallet.clear();
        to.wallet.putAll(wallet);
    }

    /**
     * Checks the key against the ones the server knows (as it would with the exchange) and keeps it on the account if
     * valid; the answer has the key's trading rights and the account as stored (under name), or the refusal.
     */
    private MockResponse setKeys(CopyTradingState.KeyHolder account, JsonObject body, String name) {
        String key = body.get("apiKey").getAsString();
        ApiKey known = state.apiKeys.get(key);
        JsonObject result = new JsonObject();
        if (known == null || !known.secret.equals(body.get("apiSecret").getAsString())
                || !known.passphrase.equals(body.get("passphrase").getAsString())) {
            result.addProperty("errorMessage", "API key, secret or passphrase not valid");
            return ok(result);
        }
        account.keepKey(key, known.spotTrading, known.futuresTrading);
        result.addProperty("errorMessage", "");
        result.addProperty("spotTrading", known.spotTrading);
        result.addProperty("futuresTrading", known.futuresTrading);
        result.add(name, GSON.toJsonTree(account));
        return ok(result);
    }

    /** A wallet's coins with what is available of each. */
    private static JsonArray wallet(Map<String, Double> coins) {
        JsonArray wallet = new JsonArray();
        for (Map.Entry<String, Double> e : coins.entrySet()) {
            JsonObject coin = new JsonObject();
            coin.addProperty("coin", e.getKey());
            coin.addProperty("available", e.getValue());
            wallet.add(coin);
        }
        return wallet;
    }

    /** The orders, only the open or the closed ones when status says so. */
    private static JsonArray orders(java.util.List<Order> list, String status) {
        JsonArray orders = new JsonArray();
        for (Order order : list) {
            if (status == null || order.open == status.equals("open")) {
                orders.add(GSON.toJsonTree(order));
            }
        }
        return orders;
    }

    private static MockResponse ok(JsonElement data) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", 0);
        envelope.add("data", data);
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", "application/json").setBody(envelope.toString());
    }

    private static MockResponse error(int status, String message) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", status);
        envelope.addProperty("msg", message);
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(envelope.toString());
    }
}
