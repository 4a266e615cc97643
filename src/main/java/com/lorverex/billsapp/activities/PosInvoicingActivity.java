package com.lorverex.billsapp.activities;

/**
 * The quick (point of sale) bill of the home screen: the bill screen, opened for a sale (its
 * default type, 1); extra "generate_type" 1 is the usual way of making it.
 */
public class PosInvoicingActivity extends GenerateBillActivity {
}
