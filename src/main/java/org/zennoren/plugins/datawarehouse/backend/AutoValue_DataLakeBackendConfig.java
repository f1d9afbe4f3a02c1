/*
 * A concrete backend config whose constructor passes its id, title, description and settings
 * unchanged to the superclass constructor.
 */
package org.zennoren.plugins.datawarehouse.backend;

import jakarta.validation.constraints.NotBlank;

import javax.annotation.Nullable;

/**
 * The concrete backend config built by the generated builder.
 */
final class AutoValue_DataLakeBackendConfig extends $AutoValue_DataLakeBackendConfig {

  /**
   * The id is marked nullable and the title not blank; the annotations only take effect when bean
   * validation runs.
   */
  AutoValue_DataLakeBackendConfig(
      @Nullable String id,
      @NotBlank String title,
      String description,
      DataLakeBackendSettingsDTO settings) {
    super(id, title, description, settings);
  }

}
