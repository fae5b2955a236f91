package org.jboss.as.controller.client;

import org.jboss.dmr.ModelNode;

/** Test stand-in: an operation is its model node here. */
public class OperationBuilder {
  private final ModelNode operation;

  public OperationBuilder(ModelNode operation) {
    this.operation = operation;
  }

  public ModelNode build() {
    return operation;
  }
}
