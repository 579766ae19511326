package com.brivovio.qandroidapp.blocks;

/**
 * Concrete callback with no-op defaults, so callers override only the currency outcomes they need.
 */
public class CurrencyBlock {

    public CurrencyBlock() {

    }

    public void finishedLoadingCurrencies() {

    }

    public void errorLoadingCurrency(String err) {

    }
}
