/*
 * Declares nothing beyond KUCAPIResponseBaseObject, so Gson fills only the inherited fields.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

public class KUCTBDResponse extends KUCAPIResponseBaseObject {

}
