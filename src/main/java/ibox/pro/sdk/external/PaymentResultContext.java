/*
 * Carries the outcome of a finished payment to the app: the transaction or schedule item, the
 * signature requirement, the terminal name, EMV data and any attached card. All setters except
 * setAttachedCard are package-private, so only classes in ibox.pro.sdk.external can fill these
 * fields, while apps can only read them.
 */
package ibox.pro.sdk.external;

import ibox.pro.sdk.external.entities.LinkedCard;
import ibox.pro.sdk.external.entities.ScheduleItem;
import ibox.pro.sdk.external.entities.TransactionItem;

import java.io.Serializable;
import java.util.HashMap;

public final class PaymentResultContext implements Serializable {

    private static final long serialVersionUID = 610843875195884412L;

    public TransactionItem getTransactionItem() {
        return transactionItem;
    }

    void setTransactionItem(TransactionItem transactionItem) {
        this.transactionItem = transactionItem;
    }

    public ScheduleItem getScheduleItem() {
        return scheduleItem;
    }

    void setScheduleItem(ScheduleItem scheduleItem) {
        this.scheduleItem = scheduleItem;
    }

    public boolean isRequiresSignature() {
        return requiresSignature;
    }

    void setRequiresSignature(boolean requiresSignature) {
        this.requiresSignature = requiresSignature;
    }

    public String getTerminalName() {
        return terminalName;
    }

    void setTerminalName(String terminalName) {
        this.terminalName = terminalName;
    }

    /**
     * Returns the stored map itself, so changes made by a caller show up in this result.
     */
    public HashMap<String, String> getEmvData() {
        return emvData;
    }

    void setEmvData(HashMap<String, String> emvData) {
        this.emvData = emvData;
    }

    private TransactionItem transactionItem;
    private ScheduleItem scheduleItem;
    private boolean requiresSignature;
    private String terminalName;
    private HashMap<String, String> emvData;
    private LinkedCard attachedCard;

    public LinkedCard getAttachedCard() {
        return attachedCard;
    }

    /**
     * The only public setter, so code outside the package can also replace the attached card.
     */
    public void setAttachedCard(LinkedCard attachedCard) {
        this.attachedCard = attachedCard;
    }
}
