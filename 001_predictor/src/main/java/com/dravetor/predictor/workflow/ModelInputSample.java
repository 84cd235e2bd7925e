/*
 * Mutable value holder whose getters, setters, equals, hashCode and toString Lombok @Data
 * generates.
 */
package com.dravetor.predictor.workflow;

import com.dravetor.prophet.core.element.Table;
import lombok.Data;

import java.util.List;

@Data
public class ModelInputSample {
  private String name;
  private List<Table.SchemaTerm> schemas;
  private String[] sampleLine;
}
