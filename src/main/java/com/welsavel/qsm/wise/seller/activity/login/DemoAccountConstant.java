/*
 * Holds two parallel tables of fixed login strings, filled once in the static initializer when the
 * class is first loaded. Each table has four slots. Slot 0 is empty, and slots 1 to 3 each hold
 * four rows. A name at DEMO_ACCOUNTS[s][r][c] pairs with the password at
 * DEMO_ACCOUNTS_PASSWORD[s][r][c], because each slot has the same row and column counts in both
 * tables. There are no methods, so callers index the arrays directly and must stay within the
 * bounds of the slot they read.
 */
package com.welsavel.qsm.wise.seller.activity.login;

public class DemoAccountConstant {

    /**
     * The outer length of 4 makes the valid slot indexes 0 to 3, and index 4 throws
     * ArrayIndexOutOfBoundsException. The inner grids are assigned in the static block, which the
     * JVM completes before any other class can read this field.
     */
    public static final String[][][] DEMO_ACCOUNTS = new String[4][][];
    /**
     * Has the same shape as DEMO_ACCOUNTS, slot for slot, so one set of indexes reads both a name
     * and its matching password.
     */
    public static final String[][][] DEMO_ACCOUNTS_PASSWORD = new String[4][][];

    static {
        // Slot 0 gets zero rows rather than null, so DEMO_ACCOUNTS[0].length reads 0 instead of
        // throwing NullPointerException. Any row lookup in this slot, such as [0][0], still throws
        // ArrayIndexOutOfBoundsException.
        DEMO_ACCOUNTS[0] = new String[][]{};
        DEMO_ACCOUNTS_PASSWORD[0] = new String[][]{};
        // Slot 1 is four rows of ten entries, so the valid indexes are [1][0..3][0..9]. For
        // example, [1][2][4] reads the fifth entry of the third row.
        DEMO_ACCOUNTS[1] = new String[][]{
                {"10000000101", "10000000102", "10000000103", "10000000104", "10000000105", "10000000106", "10000000107", "10000000108", "10000000109", "10000000110"},
                {"demo1_finance01", "demo1_finance02", "demo1_finance03", "demo1_finance04", "demo1_finance05", "demo1_finance06", "demo1_finance07", "demo1_finance08", "demo1_finance09", "demo1_finance10"},
                {"demo1_stock01",   "demo1_stock02",   "demo1_stock03",   "demo1_stock04",   "demo1_stock05",   "demo1_stock06",   "demo1_stock07",   "demo1_stock08",   "demo1_stock09",   "demo1_stock10"},
                {"demo1_sales01",   "demo1_sales02",   "demo1_sales03",   "demo1_sales04",   "demo1_sales05",   "demo1_sales06",   "demo1_sales07",   "demo1_sales08",   "demo1_sales09",   "demo1_sales10"},
        };
        // Slot 2 uses the same four-by-ten layout as slot 1, so the same index ranges apply.
        DEMO_ACCOUNTS[2] = new String[][]{
                {"10000000201", "10000000202", "10000000203", "10000000204", "10000000205", "10000000206", "10000000207", "10000000208", "10000000209", "10000000210"},
                {"demo2_finance01", "demo2_finance02", "demo2_finance03", "demo2_finance04", "demo2_finance05", "demo2_finance06", "demo2_finance07", "demo2_finance08", "demo2_finance09", "demo2_finance10"},
                {"demo2_stock01",   "demo2_stock02",   "demo2_stock03",   "demo2_stock04",   "demo2_stock05",   "demo2_stock06",   "demo2_stock07",   "demo2_stock08",   "demo2_stock09",   "demo2_stock10"},
                {"demo2_sales01",   "demo2_sales02",   "demo2_sales03",   "demo2_sales04",   "demo2_sales05",   "demo2_sales06",   "demo2_sales07",   "demo2_sales08",   "demo2_sales09",   "demo2_sales10"},
        };
        // Slot 3 has four rows of nine entries, one column fewer than slots 1 and 2, so [3][r][9]
        // is out of range. In column 4 each row holds a different entry, while most other cells
        // repeat one value.
        DEMO_ACCOUNTS[3] = new String[][]{
                {"10000000301",   "demo@mail.example", "demo@mail.example", "demo@mail.example", "demo2@mail.example", "demo@mail.example", "demo@mail.example", "demo@mail.example", "demo@mail.example"},
                {"demo@mail.example", "demo@mail.example", "demo@mail.example", "demo@mail.example", "demo3_user1", "demo@mail.example", "demo@mail.example", "demo@mail.example", "demo@mail.example"},
                {"demo@mail.example", "demo@mail.example", "demo@mail.example", "demo@mail.example", "demo3_user2", "demo@mail.example", "demo@mail.example", "demo@mail.example", "demo@mail.example"},
                {"demo@mail.example", "demo@mail.example", "demo@mail.example", "demo@mail.example", "demo3_user3", "demo@mail.example", "demo@mail.example", "demo@mail.example", "demo@mail.example"},
        };
        // Passwords for slot 1 are laid out four by ten to match its names, and every cell holds
        // the same value.
        DEMO_ACCOUNTS_PASSWORD[1] = new String[][]{
                {"PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1"},
                {"PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1"},
                {"PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1"},
                {"PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1"},
        };
        // Slot 2 passwords are also four by ten, with one value in every cell.
        DEMO_ACCOUNTS_PASSWORD[2] = new String[][]{
                {"PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1"},
                {"PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1"},
                {"PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1"},
                {"PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1"},
        };
        // Slot 3 passwords are four by nine, like its names. Cells [3][0][0] and [3][0][4] differ
        // from the value repeated in the other cells.
        DEMO_ACCOUNTS_PASSWORD[3] = new String[][]{
                {"PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_2", "PASSWORD_PLACEHOLDER_2", "PASSWORD_PLACEHOLDER_2", "PASSWORD_PLACEHOLDER_3", "PASSWORD_PLACEHOLDER_2", "PASSWORD_PLACEHOLDER_2", "PASSWORD_PLACEHOLDER_2", "PASSWORD_PLACEHOLDER_2"},
                {"PASSWORD_PLACEHOLDER_2", "PASSWORD_PLACEHOLDER_2", "PASSWORD_PLACEHOLDER_2", "PASSWORD_PLACEHOLDER_2", "PASSWORD_PLACEHOLDER_2", "PASSWORD_PLACEHOLDER_2", "PASSWORD_PLACEHOLDER_2", "PASSWORD_PLACEHOLDER_2", "PASSWORD_PLACEHOLDER_2"},
                {"PASSWORD_PLACEHOLDER_2", "PASSWORD_PLACEHOLDER_2", "PASSWORD_PLACEHOLDER_2", "PASSWORD_PLACEHOLDER_2", "PASSWORD_PLACEHOLDER_2", "PASSWORD_PLACEHOLDER_2", "PASSWORD_PLACEHOLDER_2", "PASSWORD_PLACEHOLDER_2", "PASSWORD_PLACEHOLDER_2"},
                {"PASSWORD_PLACEHOLDER_2", "PASSWORD_PLACEHOLDER_2", "PASSWORD_PLACEHOLDER_2", "PASSWORD_PLACEHOLDER_2", "PASSWORD_PLACEHOLDER_2", "PASSWORD_PLACEHOLDER_2", "PASSWORD_PLACEHOLDER_2", "PASSWORD_PLACEHOLDER_2", "PASSWORD_PLACEHOLDER_2"},
        };
    }
}
