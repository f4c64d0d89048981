/*
 * Runnable that passes its stored listener to the owner's handler on whatever thread runs it. Kind
 * 0 and every other kind take the same path, so kind does not change the behavior.
 */
package dispatch;

import S.CredentialException;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final EventDispatcher owner;
    public final CredentialException listener;

    public DispatchTask(EventDispatcher owner, CredentialException listener, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                owner.getHandler().handle(listener);
                return;
            default:
                owner.getHandler().handle(listener);
                return;
        }
    }
}
