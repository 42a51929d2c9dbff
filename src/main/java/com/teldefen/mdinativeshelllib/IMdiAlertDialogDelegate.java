package com.teldefen.mdinativeshelllib;

import android.app.AlertDialog;

public interface IMdiAlertDialogDelegate {
    void mdiAlertDialogOkPressed(AlertDialog.Builder dialog);

    void mdiAlertDialogCancelPressed(AlertDialog.Builder dialog);
}
