package com.velronia.dom;

/**
 * Callback that is handed a {@link ParsedNode}.
 */
public interface NodeVisitor {

    public void visit( ParsedNode fp );

}
