/*
 * Blocks a calling thread until another thread confirms or cancels an amount, with one volatile
 * state string shared between them. waitForAmount asks the service for an amount and checks the
 * state every 20 ms. confirmAmount and cancelAmountWait are the calls that end that wait.
 */
package com.gardazo.xpos;

public class AmountWaiter {

    private static final String setAmountState = "SET_AMOUNT";
    private static final String waitingAmountState = "WAITING_AMOUNT";
    private static final String cancelAmountState = "CANCEL_AMOUNT";

    private volatile String amountState = waitingAmountState;
    private QPOSService service;

    protected AmountWaiter(QPOSService serv){
        service = serv;
    }
    private String getAmountState() {
        return amountState;
    }

    private void setAmountState(String waitSetAmountState) {
        this.amountState = waitSetAmountState;
    }

    /**
     * Returns true when the amount was confirmed, either before or during the call, and false on
     * cancel or interrupt. After a confirmation the state goes back to waiting, so the next call
     * asks again.
     */
    protected boolean waitForAmount(){
        boolean result = true;
        if(!getAmountState().equals(setAmountState)){
            setAmountState(waitingAmountState);
            service.onRequestSetAmount();
            while(getAmountState().trim().equals(waitingAmountState)){
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e1) {
                    // Keeps the interrupt flag set. The state is still waiting at this point, so
                    // the final else branch returns false.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if(getAmountState().equals(cancelAmountState)){
                result = false;
            }else if (getAmountState().equals(setAmountState)) {
                setAmountState(waitingAmountState);
            }else {
                result = false;
            }
        }else {
            // Consumes the earlier confirmation so the next call asks again.
            setAmountState(waitingAmountState);
        }
        return result;
    }
    protected void cancelAmountWait(){
        Logger.logDebug("cancelWaitSetAmount");
        setAmountState(cancelAmountState);
    }

    protected void confirmAmount(){
        setAmountState(setAmountState);
    }

    protected AmountWaiter(PosTradeManager posTradeManager) {

    }
}
