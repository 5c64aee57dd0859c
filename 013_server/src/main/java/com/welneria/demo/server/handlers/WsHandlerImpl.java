package com.welneria.demo.server.handlers;

import com.welneria.mock.MockHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Exchange rates from a fixed table of the value of one US dollar.
 */
public class WsHandlerImpl
{
    private static final int WORK = 3000;
    private static final Map<String, Double> PER_DOLLAR = new HashMap<String, Double>();

    static
    {
        PER_DOLLAR.put("USD", 1.0);
        PER_DOLLAR.put("EUR", 0.92);
        PER_DOLLAR.put("GBP", 0.79);
        PER_DOLLAR.put("JPY", 150.0);
        PER_DOLLAR.put("CHF", 0.88);
    }

    public double getExchangeRate(String fromCurrency, String toCurrency)
    {
        MockHelper.runnable(WORK);
        return perDollar(toCurrency) / perDollar(fromCurrency);
    }

    private static double perDollar(String currency)
    {
        Double value = PER_DOLLAR.get(currency);
        if (value == null)
        {
            throw new IllegalArgumentException("Unknown currency " + currency);
        }
        return value;
    }
}
