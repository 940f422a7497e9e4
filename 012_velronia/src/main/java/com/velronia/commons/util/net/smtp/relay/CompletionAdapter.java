/*
 * Adapts an SmtpConnection to the Resettable interface, so resetting this adapter resets the
 * connection it was built with.
 */
package com.velronia.commons.util.net.smtp.relay;

import com.velronia.commons.util.pool.Resettable;

final class CompletionAdapter implements Resettable {

    private SmtpConnection owner;

    CompletionAdapter(SmtpConnection owner) {
        this.owner = owner;
    }

    @Override
    public final void reset() {
        owner.reset();
    }
}
