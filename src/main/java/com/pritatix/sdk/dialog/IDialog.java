package com.pritatix.sdk.dialog;

/**
 * A dialog that DialogStack can manage.
 */
public interface IDialog {

    /** Shows the dialog (builds its view). */
    void show();

    /** Closes the dialog for good; show builds it again. */
    void dismiss();

    /** Hides a shown dialog and keeps its state, while another one is on top. */
    void hide();

    /** Shows a hidden dialog again. */
    void display();
}
