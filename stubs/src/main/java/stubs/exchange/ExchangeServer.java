/*
 * Stands in for the exchange servers the app calls: Bitget's REST API (https://api.bitget.com, paths /api/v2/...,
 * some in KuCoin's style on the same host, and the same paths under /api/v1/ or /v1/ on the KuCoin sandbox hosts
 * of test mode) and its websockets (wss://ws.bitget.com/v2/ws/public and /private). It answers from
 * ExchangeState the requests the app's code sends, in the JSON shapes its model classes parse.
 */
package stubs.exchange;

import stubs.copytrading.CopyTradingServer;
import stubs.copytrading.CopyTradingState;
import stubs.news.NewsServer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import stubs.exchange.ExchangeState.Account;
import stubs.exchange.ExchangeState.ExchangeError;
import stubs.exchange.ExchangeState.Fill;
import stubs.exchange.ExchangeState.Market;
import stubs.exchange.ExchangeState.Order;
import stubs.exchange.ExchangeState.Position;

import static stubs.exchange.ExchangeState.fmt;

/** The stand-in exchange on a loopback port: start() gives its base URL, stop() ends it. */
public class ExchangeServer extends Dispatcher {
    /** Paths whose callers parse KuCoin-style models (code "200000"); the rest answer in Bitget's envelope ("00000"). */
    static final Set<String> KUCOIN_PATHS = new HashSet<>(Arrays.asList("/api/v2/timestamp", "/api/v2/bullet-public",
            "/api/v2/bullet-private", "/api/v2/level2/snapshot", "/api/v3/market/orderbook/level2", "/api/v2/user/api-key",
            "/api/v2/margin/account", "/api/v2/trade/history", "/api/v2/market/histories", "/api/v2/fills",
            "/api/v2/recentFills", "/api/v2/position/changeMarginMode", "/api/v2/margin/borrow", "/api/v2/margin/repay/all"));
    static final Gson GSON = new Gson();
    static ExchangeServer running;

    final ExchangeState state;
    final ExchangeSockets sockets;
    final MockWebServer server = new MockWebServer();
    // The app has one server address: the start serves the news and copy-trading stand-ins on it too, by path.
    final NewsServer news = new NewsServer("/stubs/news/news-data.json");
    final CopyTradingServer copyTrading = new CopyTradingServer(CopyTradingState.withStartingData());

    public ExchangeServer(ExchangeState state) {
        this.state = state;
        this.sockets = new ExchangeSockets(this);
        server.setDispatcher(this);
    }

    /** Starts the shared server with the bundled starting data (once); returns its base URL, e.g. http://127.0.0.1:40123/. */
    public static synchronized String start() {
        if (running == null) {
            ExchangeServer s = new ExchangeServer(ExchangeState.load("/stubs/exchange/exchange-data.json"));
            s.listen();
            running = s;
        }
        return running.baseUrl();
    }

    public static synchronized void stop() {
        if (running != null) running.close();
        running = null;
    }

    /** The state of the shared server, for a test that moves a price or looks at balances. */
    public static synchronized ExchangeState state() {
        return running == null ? null : running.state;
    }

    /** The state of the copy-trading stand-in the shared server serves, for a test to set up or look at. */
    public static synchronized CopyTradingState copyTradingState() {
        return running == null ? null : running.copyTrading.state;
    }

    public void listen() {
        try {
            server.start(InetAddress.getLoopbackAddress(), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        sockets.start();
    }

    public String baseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort() + "/";
    }

    public void close() {
        sockets.stop();
        try {
            server.shutdown();
        } catch (IOException ignored) {
        }
    }

    // ---- dispatch ------------------------------------------------------------------------------

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        if (path.startsWith("/news/")) return news.dispatch(request);
        if (path.startsWith("/copytrading/")) return copyTrading.dispatch(request);
        if (path.equals("/v2/ws/public") || path.equals("/v2/ws/private"))
            return new MockResponse().withWebSocketUpgrade(sockets.listener(path.endsWith("private")));
        // The sandbox hosts of test mode get the same paths under /api/v1/ or /v1/.
        if (path.startsWith("/api/v1/")) path = "/api/v2/" + path.substring(8);
        else if (path.startsWith("/v1/")) path = "/api/v2/" + path.substring(4);
        // Balances under KuCoin's paths are parsed into either family: the key headers tell which.
        boolean mixed = path.equals("/api/v2/accounts") || path.equals("/api/v2/account-overview");
        boolean kucoin = KUCOIN_PATHS.contains(path) || (mixed && request.getHeader("KC-API-KEY") != null)
                || (request.getMethod().equals("GET") && (path.startsWith("/api/v2/orders") || path.startsWith("/api/v2/stop-order")
                || path.startsWith("/api/v2/mix/order/place-order") || path.startsWith("/api/v2/mix/order/place-plan-order")))
                || request.getMethod().equals("DELETE");
        try {
            Object data;
            synchronized (state) {
                state.match();
                data = route(request.getMethod(), path, url, request, kucoin);
            }
            // Every request that gets this far is answered at once with HTTP 200 and no request
            // limit is ever applied. The real exchange enforces rate limits and answers HTTP 429
            // when a key sends too many requests.
            return json(200, map("code", kucoin ? "200000" : "00000", "msg", "success", "requestTime", state.now(), "data", data));
        } catch (ExchangeError e) {
            String code = kucoin ? kucoinCode(e) : e.code;
            return json(kucoin && e.status == 401 ? 401 : e.status, map("code", code, "msg", e.getMessage(), "requestTime", state.now()));
        } catch (RuntimeException e) {
            return json(400, map("code", kucoin ? "400100" : "40034", "msg", "Parameter error: " + e.getMessage(), "requestTime", state.now()));
        }
    }

    static String kucoinCode(ExchangeError e) {
        switch (e.code) {
            case "40006": return "400003";
            case "40012": return "400004";
            case "40014": return "400007";
            case "43012": return "200004";
            default: return "400100";
        }
    }

    static MockResponse json(int status, Object body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(GSON.toJson(body));
    }

    Object route(String method, String path, HttpUrl url, RecordedRequest request, boolean kucoin) {
        String symbol = url.queryParameter("symbol"), productType = url.queryParameter("productType");
        switch (method + " " + path) {
            // public market data
            case "GET /api/v2/timestamp": return String.valueOf(state.now());
            case "GET /api/v2/public/time": return map("serverTime", String.valueOf(state.now()));
            case "GET /api/v2/spot/public/symbols": return list(state.markets("SPOT"), symbol, this::spotSymbol);
            case "GET /api/v2/mix/market/contracts": return list(state.markets(product(productType)), symbol, this::contract);
            case "GET /api/v2/spot/market/tickers": return list(state.markets("SPOT"), symbol, this::ticker);
            case "GET /api/v2/mix/market/tickers": return list(state.markets(product(productType)), null, this::ticker);
            case "GET /api/v2/mix/market/ticker": return List.of(ticker(market(symbol, product(productType))));
            case "GET /api/v2/mix/market/symbol-price": {
                Market m = market(symbol, product(productType));
                String p = fmt(state.price(m), m.pricePlace);
                // The index and mark price are both set to the last price here. On the real
                // exchange they are computed separately from the last trade and can differ from
                // it.
                return List.of(map("symbol", m.symbol, "price", p, "indexPrice", p, "markPrice", p, "ts", String.valueOf(state.now())));
            }
            case "GET /api/v2/spot/market/orderbook":
            case "GET /api/v2/spot/market/merge-depth":
            case "GET /api/v2/mix/market/merge-depth":
                return book(market(symbol, path.contains("/mix/") ? product(productType) : "SPOT"), intParam(url, "limit", 15), false);
            case "GET /api/v2/level2/snapshot":
            case "GET /api/v3/market/orderbook/level2":
                return book(market(symbol, "SPOT"), 20, true);
            case "GET /api/v2/spot/market/candles":
            case "GET /api/v2/mix/market/candles": {
                Market m = market(symbol, path.contains("/mix/") ? product(productType) : "SPOT");
                List<List<String>> rows = new ArrayList<>();
                for (double[] c : state.candles(m, url.queryParameter("granularity"), Math.min(intParam(url, "limit", 100), 1000),
                        longParam(url, "startTime"), longParam(url, "endTime"))) {
                    rows.add(List.of(String.valueOf((long) c[0]), fmt(c[1], m.pricePlace), fmt(c[2], m.pricePlace), fmt(c[3], m.pricePlace),
                            fmt(c[4], m.pricePlace), fmt(c[5], m.volumePlace), fmt(c[6], 4), fmt(c[6], 4)));
                }
                return rows;
            }
            case "GET /api/v2/spot/market/fills":
            case "GET /api/v2/mix/market/fills":
                return state.trades(market(symbol, path.contains("/mix/") ? product(productType) : "SPOT"), intParam(url, "limit", 100));
            case "GET /api/v2/market/histories":
            case "GET /api/v2/trade/history": {
                boolean futures = path.contains("/trade/");
                Market m = market(symbol, futures ? "USDT-FUTURES" : "SPOT");
                // KuCoin's shapes: times in nanoseconds; spot trades oldest first (the app reverses them), futures newest first.
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> t : state.trades(m, 100))
                    out.add(futures ? out.size() : 0, map("sequence", t.get("tradeId"), "tradeId", t.get("tradeId"), "side", t.get("side"),
                            "size", t.get("size"), "price", t.get("price"), "time", t.get("ts") + "000000", "ts", t.get("ts") + "000000"));
                return out;
            }
            case "POST /api/v2/bullet-public":
            case "POST /api/v2/bullet-private": {
                boolean priv = path.endsWith("private");
                if (priv) account(request, false);
                return map("token", Long.toHexString(state.ids.incrementAndGet()), "instanceServers", List.of(map("endpoint",
                        "wss://ws.bitget.com/v2/ws/" + (priv ? "private" : "public"), "protocol", "websocket", "encrypt", true,
                        "pingInterval", 5000, "pingTimeout", 10000)));
            }
            default:
                return routePrivate(method, path, url, request, kucoin);
        }
    }

    Object routePrivate(String method, String path, HttpUrl url, RecordedRequest request, boolean kucoin) {
        boolean write = !method.equals("GET");
        Account a = account(request, write);
        JsonObject body = write && request.getBodySize() > 0 ? JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject() : new JsonObject();
        String symbol = url.queryParameter("symbol"), productType = url.queryParameter("productType");
        // KuCoin's order detail names the order in the path (spot, stop, futures and futures plan orders).
        if (method.equals("GET") && path.matches("/api/v2/(orders|stop-order|mix/order/place-order|mix/order/place-plan-order)/[^/]+")) {
            Order o = state.find(a, path.substring(path.lastIndexOf('/') + 1), null);
            if (o == null) throw new ExchangeError(400, "40768", "Order does not exist");
            return order(o, true);
        }
        switch (method + " " + path) {
            // key, balances, transfers
            case "GET /api/v2/spot/account/info":
                return map("userId", a.userId, "inviterId", "", "ips", "", "authorities", a.authorities, "parentId", a.parentId,
                        "traderType", "", "channelCode", "", "channel", "", "regisTime", "1600000000000");
            case "GET /api/v2/user/api-key": {
                List<String> perms = new ArrayList<>(List.of("General"));
                if (a.authorities.contains("stow") || a.authorities.contains("stor")) perms.add("Spot");
                if (a.authorities.contains("smow") || a.authorities.contains("smor")) perms.add("Margin");
                if (a.authorities.contains("coow") || a.authorities.contains("coor")) perms.add("Futures");
                return map("uid", a.userId, "apiKey", a.apiKey, "remark", "", "apiVersion", "2", "ipWhitelist", "",
                        "isMaster", String.valueOf(a.parentId.equals(a.userId)), "permission", String.join(",", perms), "createdAt", "1600000000000");
            }
            case "GET /api/v2/spot/account/assets":
                return assets(a, ExchangeState.SPOT, first(url, "coin", "currency"), false);
            case "GET /api/v2/accounts": {
                String type = url.queryParameter("type");
                String wallet = "main".equals(type) ? ExchangeState.FUNDING : "margin".equals(type) ? ExchangeState.MARGIN : ExchangeState.SPOT;
                return assets(a, wallet, url.queryParameter("currency"), kucoin);
            }
            case "GET /api/v2/margin/account": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map.Entry<String, double[]> c : a.wallets.getOrDefault(ExchangeState.MARGIN, Map.of()).entrySet())
                    list.add(map("currency", c.getKey(), "totalBalance", fmt(c.getValue()[0] + c.getValue()[1], 8), "availableBalance",
                            fmt(c.getValue()[0], 8), "holdBalance", fmt(c.getValue()[1], 8), "liability",
                            fmt(a.liabilities.getOrDefault(c.getKey(), 0.0), 8), "maxBorrowSize", fmt(state.maxBorrow(a, c.getKey()), 8)));
                return map("debtRatio", fmt(state.debtRatio(a), 4), "accounts", list);
            }
            // crossed-margin loans (KuCoin's shape: the coin as "currency", the amount as "size")
            case "POST /api/v2/margin/borrow": {
                need(a, "smow");
                double size = Double.parseDouble(str(body, "size"));
                state.borrow(a, str(body, "currency"), size);
                return map("orderId", String.valueOf(state.ids.incrementAndGet()), "currency", str(body, "currency"), "actualSize", fmt(size, 8));
            }
            case "POST /api/v2/margin/repay/all": {
                need(a, "smow");
                double repaid = state.repay(a, str(body, "currency"), Double.parseDouble(str(body, "size")));
                return map("currency", str(body, "currency"), "size", fmt(repaid, 8));
            }
            case "GET /api/v2/mix/account/accounts":
                return futuresAccounts(a, product(productType), null);
            case "GET /api/v2/account-overview": {
                String coin = url.queryParameter("currency");
                if (!kucoin) return futuresAccounts(a, "USDT-FUTURES", coin);
                String c = coin == null ? "USDT" : coin;
                double[] t = state.futuresTotals(a, ExchangeState.USDT_FUT, c);
                return map("accountEquity", t[2], "unrealisedPNL", t[3], "marginBalance", t[2] - t[3], "positionMargin", t[4] + t[5],
                        "orderMargin", t[1], "frozenFunds", 0, "availableBalance", t[0], "currency", c);
            }
            case "GET /api/v2/mix/account/account": {
                Market m = market(symbol, product(productType));
                Map<String, Object> acc = futuresAccounts(a, m.productType, url.queryParameter("marginCoin")).get(0);
                acc.put("crossedMarginLeverage", a.leverageOf(m.symbol));
                acc.put("isolatedLongLever", a.leverageOf(m.symbol));
                acc.put("isolatedShortLever", a.leverageOf(m.symbol));
                acc.put("marginMode", a.marginModeOf(m.symbol));
                acc.put("posMode", a.posMode);
                return acc;
            }
            case "POST /api/v2/spot/wallet/transfer":
                state.transfer(a, str(body, "fromType"), str(body, "toType"), str(body, "coin"), Double.parseDouble(str(body, "amount")));
                return map("transferId", a.transfers.get(a.transfers.size() - 1).get("transferId"), "clientOid", str(body, "clientOid"));
            // orders: placing
            case "POST /api/v2/spot/trade/place-order":
            case "POST /api/v2/spot/trade/place-plan-order":
            case "POST /api/v2/orders":
            case "POST /api/v2/margin/order":
            case "POST /api/v2/stop-order": {
                need(a, path.contains("margin") ? "smow" : "stow");
                Market m = market(str(body, "symbol"), "SPOT");
                Order o = state.place(a, m, body, path.contains("margin") ? ExchangeState.MARGIN : ExchangeState.SPOT,
                        path.contains("plan") || path.contains("stop"));
                return map("orderId", o.orderId, "clientOid", o.clientOid);
            }
            case "POST /api/v2/mix/order/place-order":
            case "POST /api/v2/mix/order/place-plan-order": {
                need(a, "coow");
                Market m = market(str(body, "symbol"), product(body.has("productType") ? str(body, "productType") : "USDT-FUTURES"));
                Order o = state.place(a, m, body, m.wallet(), path.contains("plan"));
                return map("orderId", o.orderId, "clientOid", o.clientOid);
            }
            // orders: cancelling
            case "POST /api/v2/spot/trade/cancel-order":
            case "POST /api/v2/spot/trade/cancel-plan-order":
            case "POST /api/v2/mix/order/cancel-order":
            case "POST /api/v2/mix/order/cancel-plan-order": {
                Order o = state.cancel(a, str(body, "orderId"), str(body, "clientOid"));
                return map("orderId", o.orderId, "clientOid", o.clientOid);
            }
            case "DELETE /api/v2/orders":
            case "DELETE /api/v2/mix/order/place-order":
            case "DELETE /api/v2/mix/order/place-plan-order": {
                boolean futures = path.contains("/mix/"), plan = path.contains("plan");
                String wallet = "MARGIN_TRADE".equals(url.queryParameter("tradeType")) ? ExchangeState.MARGIN : ExchangeState.SPOT;
                List<String> ids = new ArrayList<>();
                for (Order o : new ArrayList<>(a.orders))
                    if (o.isOpen() && o.market.isFutures() == futures && (!futures ? o.wallet.equals(wallet) : o.plan == plan)
                            && (symbol == null || o.market == market(symbol, o.market.productType))) {
                        state.cancel(a, o.orderId, null);
                        ids.add(o.orderId);
                    }
                return map("cancelledOrderIds", ids);
            }
            // orders: lists and details
            case "GET /api/v2/spot/trade/unfilled-orders": return orders(a, false, false, true, symbol, false);
            case "GET /api/v2/spot/trade/history-orders": return orders(a, false, false, false, symbol, false);
            case "GET /api/v2/spot/trade/current-plan-order": return map("nextFlag", false, "idLessThan", "", "orderList", orders(a, false, true, true, symbol, false));
            case "GET /api/v2/spot/trade/orderInfo": return List.of(order(found(a, url), false));
            case "GET /api/v2/mix/order/orders-pending": return map("entrustedList", orders(a, true, false, true, symbol, false), "endId", "");
            case "GET /api/v2/mix/order/orders-history": return map("entrustedList", orders(a, true, false, false, symbol, false), "endId", "");
            case "GET /api/v2/mix/order/orders-plan-pending": return map("entrustedList", orders(a, true, true, true, symbol, false), "endId", "");
            case "GET /api/v2/mix/order/detail": return order(found(a, url), false);
            case "GET /api/v2/orders":
            case "GET /api/v2/stop-order":
            case "GET /api/v2/mix/order/place-order":
            case "GET /api/v2/mix/order/place-plan-order": {
                boolean futures = path.contains("/mix/"), plan = path.contains("stop") || path.contains("plan");
                List<Object> items = orders(a, futures, plan, !"done".equals(url.queryParameter("status")), symbol, true);
                return page(items);
            }
            // fills
            case "GET /api/v2/fills":
            case "GET /api/v2/recentFills": {
                boolean futures = url.queryParameter("tradeType") == null;
                long from = longParam(url, "startAt"), to = longParam(url, "endAt");
                List<Object> items = new ArrayList<>();
                for (Fill f : a.fills)
                    if (f.market.isFutures() == futures && (symbol == null || f.market == market(symbol, f.market.productType))
                            && (from == 0 || f.ts >= from) && (to == 0 || f.ts <= to)) items.add(kucoinFill(f));
                return path.endsWith("recentFills") ? items : page(items);
            }
            // positions
            case "GET /api/v2/mix/position/all-position":
            case "GET /api/v2/mix/position/single-position": {
                List<Object> list = new ArrayList<>();
                for (Position p : a.positions)
                    if (p.market.productType.equals(product(productType)) && (symbol == null || p.market == market(symbol, p.market.productType)))
                        list.add(position(a, p));
                return list;
            }
            case "GET /api/v2/mix/position/history-position": {
                List<Object> list = new ArrayList<>();
                for (Position p : a.closedPositions)
                    if (p.market.productType.equals(product(productType)) && (symbol == null || p.market == market(symbol, p.market.productType)))
                        list.add(map("positionId", String.valueOf(p.positionId), "marginCoin", p.marginCoin, "symbol", p.symbol,
                                "holdSide", p.holdSide, "openAvgPrice", fmt(p.openPriceAvg, p.market.pricePlace), "closeAvgPrice",
                                fmt(p.closeAvgPrice, p.market.pricePlace), "marginMode", p.marginMode, "openTotalPos", fmt(p.closedSize, 8),
                                "closeTotalPos", fmt(p.closedSize, 8), "pnl", fmt(p.achievedProfits, 8), "netProfit", fmt(p.achievedProfits - p.fee, 8),
                                "totalFunding", "0", "openFee", fmt(-p.fee, 8), "closeFee", "0", "ctime", String.valueOf(p.cTime), "utime", String.valueOf(p.uTime)));
                return map("list", list, "endId", "");
            }
            case "POST /api/v2/mix/account/set-leverage": {
                Market m = market(str(body, "symbol"), product(str(body, "productType")));
                String lev = body.has("leverage") ? str(body, "leverage") : body.has("longLeverage") ? str(body, "longLeverage") : str(body, "shortLeverage");
                state.setLeverage(a, m, (int) Double.parseDouble(lev));
                return map("symbol", m.symbol, "marginCoin", m.quoteCoin, "longLeverage", lev, "shortLeverage", lev,
                        "crossMarginLeverage", lev, "marginMode", a.marginModeOf(m.symbol));
            }
            case "POST /api/v2/mix/account/set-margin-mode":
            case "POST /api/v2/position/changeMarginMode": {
                Market m = market(str(body, "symbol"), body.has("productType") ? product(str(body, "productType")) : "USDT-FUTURES");
                state.setMarginMode(a, m, str(body, "marginMode"));
                return map("symbol", m.symbol, "marginCoin", m.quoteCoin, "longLeverage", a.leverageOf(m.symbol),
                        "shortLeverage", a.leverageOf(m.symbol), "marginMode", a.marginModeOf(m.symbol));
            }
            case "POST /api/v2/mix/account/set-position-mode": {
                String mode = str(body, "posMode");
                for (Position p : a.positions)
                    if (p.market.productType.equals(product(str(body, "productType"))))
                        throw new ExchangeError(400, "40920", "Position mode cannot be changed with an open position");
                a.posMode = mode == null ? a.posMode : mode;
                return map("posMode", a.posMode);
            }
            case "POST /api/v2/position/margin/deposit-margin":
            case "POST /api/v2/mix/account/set-margin": {
                Market m = market(str(body, "symbol"), body.has("productType") ? product(str(body, "productType")) : "USDT-FUTURES");
                state.changeMargin(a, m, str(body, "holdSide"), Double.parseDouble(body.has("margin") ? str(body, "margin") : str(body, "amount")));
                return map("symbol", m.symbol);
            }
            default:
                throw new ExchangeError(404, "40404", "Request URL NOT FOUND");
        }
    }

    // ---- accounts --------------------------------------------------------------------------------

    /** The account of the request's API key (Bitget's ACCESS-* or KuCoin's KC-API-* headers); refused when unknown. */
    Account account(RecordedRequest r, boolean write) {
        // Only the API key and passphrase are checked here; the signature and timestamp headers
        // are never read, so a request with any signature, or none, is accepted. The real exchange
        // signs each request with HMAC and refuses one whose signature or timestamp does not
        // match.
        String key = r.getHeader("ACCESS-KEY") != null ? r.getHeader("ACCESS-KEY") : r.getHeader("KC-API-KEY");
        String pass = r.getHeader("ACCESS-PASSPHRASE") != null ? r.getHeader("ACCESS-PASSPHRASE") : r.getHeader("KC-API-PASSPHRASE");
        Account a = key == null ? null : state.accounts.get(key);
        if (a == null) throw new ExchangeError(400, "40006", "Invalid ACCESS_KEY");
        if (!a.passphrase.equals(pass)) throw new ExchangeError(400, "40012", "apikey/password is incorrect");
        return a;
    }

    static void need(Account a, String authority) {
        if (!a.authorities.contains(authority)) throw new ExchangeError(400, "40014", "Incorrect permissions");
    }

    List<Map<String, Object>> assets(Account a, String wallet, String coin, boolean kucoin) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, double[]> c : a.wallets.getOrDefault(wallet, Map.of()).entrySet()) {
            if (coin != null && !coin.equalsIgnoreCase(c.getKey())) continue;
            double[] v = c.getValue();
            list.add(kucoin ? map("id", a.userId + wallet + c.getKey(), "currency", c.getKey(), "type",
                    ExchangeState.FUNDING.equals(wallet) ? "main" : ExchangeState.MARGIN.equals(wallet) ? "margin" : "trade",
                    "balance", fmt(v[0] + v[1], 8), "available", fmt(v[0], 8), "holds", fmt(v[1], 8))
                    : map("coin", c.getKey(), "available", fmt(v[0], 8), "frozen", fmt(v[1], 8), "locked", "0",
                    "limitAvailable", "0", "uTime", String.valueOf(state.now())));
        }
        return list;
    }

    List<Map<String, Object>> futuresAccounts(Account a, String productType, String coin) {
        String wallet = "USDC-FUTURES".equals(productType) ? ExchangeState.USDC_FUT
                : "COIN-FUTURES".equals(productType) ? ExchangeState.COIN_FUT : ExchangeState.USDT_FUT;
        List<Map<String, Object>> list = new ArrayList<>();
        for (String c : new ArrayList<>(a.wallets.getOrDefault(wallet, Map.of()).keySet())) {
            if (coin != null && !coin.equalsIgnoreCase(c)) continue;
            double[] t = state.futuresTotals(a, wallet, c);
            list.add(map("marginCoin", c, "locked", fmt(t[1], 8), "available", fmt(t[0], 8), "crossedMaxAvailable", fmt(t[0], 8),
                    "isolatedMaxAvailable", fmt(t[0], 8), "maxTransferOut", fmt(t[0], 8), "accountEquity", fmt(t[2], 8),
                    "usdtEquity", fmt(t[2], 8), "btcEquity", fmt(t[2] / btcPrice(), 8), "crossedRiskRate", "0",
                    "unrealizedPL", fmt(t[3], 8), "crossedUnrealizedPL", fmt(t[3], 8), "isolatedUnrealizedPL", "0", "coupon", "0",
                    "isolatedMargin", fmt(t[4], 8), "crossedMargin", fmt(t[5], 8), "assetMode", "single"));
        }
        return list;
    }

    double btcPrice() {
        Market m = state.market("BTCUSDT", "SPOT");
        return m == null ? 1 : state.price(m);
    }

    // ---- shapes ----------------------------------------------------------------------------------

    Map<String, Object> spotSymbol(Market m) {
        return map("symbol", m.symbol, "baseCoin", m.baseCoin, "quoteCoin", m.quoteCoin, "minTradeAmount", fmt(m.minTrade, m.volumePlace),
                "maxTradeAmount", "10000000000", "takerFeeRate", "0.001", "makerFeeRate", "0.001", "pricePrecision", String.valueOf(m.pricePlace),
                "quantityPrecision", String.valueOf(m.volumePlace), "quotePrecision", String.valueOf(m.pricePlace), "status", "online",
                "minTradeUSDT", "1", "buyLimitPriceRatio", "0.05", "sellLimitPriceRatio", "0.05");
    }

    Map<String, Object> contract(Market m) {
        return map("symbol", m.symbol, "baseCoin", m.baseCoin, "quoteCoin", m.quoteCoin, "buyLimitPriceRatio", "0.05",
                "sellLimitPriceRatio", "0.05", "makerFeeRate", "0.0002", "takerFeeRate", "0.0006", "supportMarginCoins", List.of(m.quoteCoin),
                "minTradeNum", fmt(m.minTrade, m.volumePlace), "priceEndStep", "1", "volumePlace", String.valueOf(m.volumePlace),
                "pricePlace", String.valueOf(m.pricePlace), "sizeMultiplier", fmt(Math.pow(10, -m.volumePlace), m.volumePlace),
                "symbolType", "perpetual", "minTradeUSDT", "5", "symbolStatus", "normal", "minLever", "1", "maxLever", fmt(m.maxLever, 0),
                "fundInterval", "8", "deliveryTime", "", "deliveryStartTime", "", "launchTime", "");
    }

    /** A ticker (spot or futures) with its 24-hour figures, read from the moving price. */
    Map<String, Object> ticker(Market m) {
        long now = state.now();
        // The 24-hour open, high and low come from prices sampled every 15 minutes, so a move
        // between two samples never shows. The real ticker takes them from all trades in the
        // window.
        double last = state.price(m), open = state.priceAt(m, now - 86_400_000L), high = Math.max(last, open), low = Math.min(last, open);
        for (long t = now - 86_400_000L; t < now; t += 900_000L) {
            double p = state.priceAt(m, t);
            high = Math.max(high, p);
            low = Math.min(low, p);
        }
        double tick = Math.pow(10, -m.pricePlace), volume = 0;
        for (double[] c : state.candles(m, "1h", 24, 0, 0)) volume += c[5];
        List<double[]> asks = state.book(m, true, 1), bids = state.book(m, false, 1);
        Map<String, Object> t = map("symbol", m.symbol, "instId", m.symbol, "lastPr", fmt(last, m.pricePlace), "open", fmt(open, m.pricePlace),
                "open24h", fmt(open, m.pricePlace), "high24h", fmt(high, m.pricePlace), "low24h", fmt(low, m.pricePlace),
                "change24h", fmt((last - open) / open, 4), "changeUtc24h", fmt((last - open) / open, 4), "openUtc", fmt(open, m.pricePlace),
                "bidPr", fmt(bids.isEmpty() ? last - tick : bids.get(0)[0], m.pricePlace), "askPr", fmt(asks.isEmpty() ? last + tick : asks.get(0)[0], m.pricePlace),
                "bidSz", bids.isEmpty() ? "0" : fmt(bids.get(0)[1], m.volumePlace), "askSz", asks.isEmpty() ? "0" : fmt(asks.get(0)[1], m.volumePlace),
                "baseVolume", fmt(volume, m.volumePlace), "quoteVolume", fmt(volume * last, 2), "usdtVolume", fmt(volume * last, 2), "ts", String.valueOf(now));
        if (m.isFutures()) {
            // The funding rate is the fixed 0.0001 and the index and mark prices repeat the last
            // price. On the real exchange the funding rate changes from one funding interval to
            // the next.
            t.putAll(map("indexPrice", fmt(last, m.pricePlace), "markPrice", fmt(last, m.pricePlace), "fundingRate", "0.0001",
                    "holdingAmount", fmt(volume / 3, m.volumePlace), "deliveryStartTime", null, "deliveryTime", null, "deliveryStatus", ""));
        }
        return t;
    }

    Map<String, Object> book(Market m, int levels, boolean kucoin) {
        List<List<String>> asks = new ArrayList<>(), bids = new ArrayList<>();
        for (double[] l : state.book(m, true, levels)) asks.add(List.of(fmt(l[0], m.pricePlace), fmt(l[1], m.volumePlace)));
        for (double[] l : state.book(m, false, levels)) bids.add(List.of(fmt(l[0], m.pricePlace), fmt(l[1], m.volumePlace)));
        return kucoin ? map("sequence", state.now() / 1000, "time", state.now(), "bids", bids, "asks", asks)
                : map("asks", asks, "bids", bids, "ts", String.valueOf(state.now()), "scale", fmt(Math.pow(10, -m.pricePlace), m.pricePlace),
                "precision", "scale0", "isMaxPrecision", "NO");
    }

    /** An order in Bitget's shape (spot or futures, normal or plan), or in KuCoin's (spot and futures fields together). */
    Map<String, Object> order(Order o, boolean kucoin) {
        Market m = o.market;
        String price = fmt(o.price, m.pricePlace), size = fmt(o.size, m.volumePlace), filled = fmt(o.filled, m.volumePlace);
        String dealFunds = fmt(o.filled * o.priceAvg, 8);
        if (kucoin) {
            return map("id", o.orderId, "symbol", o.symbol, "type", o.orderType, "side", o.side, "price", price, "size", size,
                    "value", dealFunds, "funds", o.quoteSize ? size : "0", "dealSize", filled, "dealFunds", dealFunds, "filledSize", filled,
                    "filledValue", dealFunds, "fee", fmt(o.fee, 8), "feeCurrency", m.quoteCoin, "stop", o.plan ? ("buy".equals(o.side) ? "entry" : "loss") : "",
                    "stopPrice", o.plan ? fmt(o.triggerPrice, m.pricePlace) : null, "stopPriceType", o.plan ? "TP" : "", "stopTriggered", "executed".equals(o.planStatus),
                    "timeInForce", o.force.toUpperCase(), "postOnly", "post_only".equals(o.force), "hidden", false, "iceberg", false,
                    "leverage", fmt(o.leverage, 0), "reduceOnly", o.reduceOnly, "closeOrder", "close".equals(o.tradeSide), "forceHold", false,
                    "isActive", o.isOpen(), "active", o.isOpen(), "cancelExist", "cancelled".equals(o.status), "status", o.isOpen() ? "open" : "done",
                    "clientOid", o.clientOid, "createdAt", o.cTime, "updatedAt", o.uTime, "orderTime", o.cTime * 1_000_000, "lastUpdatedAt", o.uTime,
                    "settleCurrency", m.quoteCoin, "tradeType", ExchangeState.MARGIN.equals(o.wallet) ? "MARGIN_TRADE" : "TRADE",
                    "marginMode", "crossed".equals(o.marginMode) ? "CROSS" : "ISOLATED");
        }
        String state = o.plan ? o.planStatus : o.status;
        Map<String, Object> r = map("userId", null, "symbol", o.symbol, "orderId", o.orderId, "clientOid", o.clientOid, "price", price,
                "size", size, "orderType", o.orderType, "side", o.side, "status", state, "state", state, "priceAvg", fmt(o.priceAvg, m.pricePlace),
                "baseVolume", filled, "quoteVolume", dealFunds, "fee", fmt(-o.fee, 8), "enterPointSource", "API", "orderSource", o.orderType + "_normal",
                "force", o.force, "cTime", String.valueOf(o.cTime), "uTime", String.valueOf(o.uTime), "cancelReason", "",
                "feeDetail", GSON.toJson(map("newFees", map("t", -o.fee))));
        if (o.plan) r.putAll(map("planType", o.planType, "planStatus", o.planStatus, "triggerPrice", fmt(o.triggerPrice, m.pricePlace),
                "triggerType", o.triggerType, "executePrice", price, "tpslType", "normal"));
        // posMode is always one_way_mode here, even after set-position-mode has switched the
        // account to another mode. The real exchange reports the account's actual mode on each
        // order.
        if (m.isFutures()) r.putAll(map("marginCoin", m.quoteCoin, "marginMode", o.marginMode, "leverage", fmt(o.leverage, 0),
                "tradeSide", o.tradeSide, "posSide", "close".equals(o.tradeSide) == "buy".equals(o.side) ? "short" : "long",
                "reduceOnly", o.reduceOnly ? "YES" : "NO", "posMode", "one_way_mode", "totalProfits", "0"));
        return r;
    }

    /** The account's orders of one kind, newest first: futures or spot, plan or normal, open or done. */
    List<Object> orders(Account a, boolean futures, boolean plan, boolean open, String symbol, boolean kucoin) {
        List<Object> list = new ArrayList<>();
        for (int i = a.orders.size() - 1; i >= 0; i--) {
            Order o = a.orders.get(i);
            if (o.market.isFutures() == futures && o.plan == plan && o.isOpen() == open
                    && (symbol == null || o.market == market(symbol, o.market.productType))) list.add(order(o, kucoin));
        }
        return list;
    }

    Order found(Account a, HttpUrl url) {
        Order o = state.find(a, url.queryParameter("orderId"), url.queryParameter("clientOid"));
        if (o == null) throw new ExchangeError(400, "40768", "Order does not exist");
        return o;
    }

    Map<String, Object> kucoinFill(Fill f) {
        Market m = f.market;
        // Every fill is reported as a taker fill with one fixed fee rate for spot and one for
        // futures. The real exchange marks each fill maker or taker and charges that fill's own
        // rate.
        return map("symbol", f.symbol, "tradeId", f.tradeId, "orderId", f.orderId, "counterOrderId", "", "side", f.side,
                "liquidity", "taker", "forceTaker", true, "price", fmt(f.price, m.pricePlace), "size", fmt(f.size, m.volumePlace),
                "funds", fmt(f.price * f.size, 8), "value", fmt(f.price * f.size, 8), "fee", fmt(f.fee, 8), "feeRate",
                m.isFutures() ? "0.0006" : "0.001", "fixFee", "0", "feeCurrency", f.feeCoin, "stop", "", "type", "market",
                "orderType", "market", "tradeType", m.isFutures() ? "trade" : "TRADE", "createdAt", f.ts, "tradeTime", f.ts * 1_000_000,
                "settleCurrency", m.quoteCoin);
    }

    Map<String, Object> position(Account a, Position p) {
        Market m = p.market;
        double upl = state.unrealized(p);
        return map("marginCoin", p.marginCoin, "symbol", p.symbol, "holdSide", p.holdSide, "openDelegateSize", "0",
                "marginSize", fmt(p.margin, 8), "available", fmt(p.total - state.closingSize(a, p, null), m.volumePlace),
                "locked", fmt(state.closingSize(a, p, null), m.volumePlace), "total", fmt(p.total, m.volumePlace),
                "leverage", String.valueOf(p.leverage), "achievedProfits", fmt(p.achievedProfits, 8), "openPriceAvg", fmt(p.openPriceAvg, m.pricePlace),
                "marginMode", p.marginMode, "posMode", a.posMode, "unrealizedPL", fmt(upl, 8), "liquidationPrice", fmt(state.liquidationPrice(p), m.pricePlace),
                "keepMarginRate", "0.004", "marginRatio", fmt(p.margin > 0 ? Math.max(0, -upl) / p.margin : 0, 4),
                "breakEvenPrice", fmt(p.openPriceAvg, m.pricePlace), "totalFee", fmt(-p.fee, 8), "deductedFee", fmt(p.fee, 8),
                "markPrice", fmt(state.price(m), m.pricePlace), "assetMode", "single", "autoMargin", "off",
                "cTime", String.valueOf(p.cTime), "uTime", String.valueOf(p.uTime));
    }

    static Map<String, Object> page(List<Object> items) {
        // Every list comes back as a single page holding all of its items, and any paging
        // parameters in the request are ignored. The real paged endpoints split long results and
        // return the page that was asked for.
        return map("currentPage", 1, "pageSize", Math.max(50, items.size()), "totalNum", items.size(), "totalPage", 1, "items", items);
    }

    // ---- helpers ---------------------------------------------------------------------------------

    Market market(String symbol, String productType) {
        Market m = state.market(symbol, productType);
        if (m == null) throw new ExchangeError(400, "40034", "Parameter symbol does not exist");
        return m;
    }

    /** productType as the app writes it (usdt-futures, USDT-FUTURES, ...) in Bitget's spelling; COIN-FUTURES (coins as margin) has no markets here. */
    static String product(String type) {
        return type != null && type.toUpperCase().contains("USDC") ? "USDC-FUTURES"
                : type != null && type.toUpperCase().contains("COIN") ? "COIN-FUTURES" : "USDT-FUTURES";
    }

    <T> List<Object> list(List<Market> markets, String symbol, java.util.function.Function<Market, T> shape) {
        List<Object> out = new ArrayList<>();
        for (Market m : markets) if (symbol == null || m == state.market(symbol, m.productType)) out.add(shape.apply(m));
        if (symbol != null && out.isEmpty()) throw new ExchangeError(400, "40034", "Parameter symbol does not exist");
        return out;
    }

    static String str(JsonObject b, String key) {
        return ExchangeState.str(b, key, null);
    }

    static String first(HttpUrl url, String... names) {
        for (String n : names) if (url.queryParameter(n) != null) return url.queryParameter(n);
        return null;
    }

    static int intParam(HttpUrl url, String name, int def) {
        String v = url.queryParameter(name);
        return v == null || v.isEmpty() ? def : Integer.parseInt(v);
    }

    static long longParam(HttpUrl url, String name) {
        String v = url.queryParameter(name);
        return v == null || v.isEmpty() ? 0 : Long.parseLong(v);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
