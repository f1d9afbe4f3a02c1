package org.zennoren.plugins.securityapp.common.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.zennoren.plugins.securityapp.common.model.Priority;

/**
 * Every priority with the number it is to have.
 */
public record PrioritizeRequest(@JsonProperty("priorities") List<Priority> priorities) {
}
