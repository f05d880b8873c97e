package org.lorratec.impile;

final class ClearBinTask extends OperationResult {
    private ClearBinClickListener owner;

    ClearBinTask(ClearBinClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Only the first of the three desktops found in bin mode is reopened. desks[0..2] must be
        // non-null.
        for (int i = 0; i < 3; i++) {
            final Desktop desk = Desktop.desks[i];
            if (desk.isBinMode()) {
                desk.openBin();
                break;
            }
        }
        // Any failure is reported as a partial clear.
        if (isSuccess())
            ImPile.showMessage(owner.activity.getString(
                    R.string.recycle_bin_clear_success),
                    1);
        else ImPile.showMessage(owner.activity.getString(
                R.string.recycle_bin_clear_partial),
                3);
    }
}
