package com.galdarix.uhome.trace.internal;

/**
 * A node's step: client send, client receive, server receive, server send.
 */
public enum NodeKind {
    CS, CR, SR, SS
}
