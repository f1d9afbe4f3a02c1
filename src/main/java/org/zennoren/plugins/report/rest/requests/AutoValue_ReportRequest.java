/*
 * Holds the twelve values of a report request in final fields and maps them to JSON through the
 * @JsonProperty names on the accessors, where four keys differ from the Java names: logo,
 * parameter_values, hide_widget_description and hide_widget_query. The constructor is the one
 * place values enter; it rejects null for the required fields before the object exists, which lets
 * equals and hashCode call methods on those fields without null checks. equals reads the other
 * side only through ReportRequest accessors, and hashCode mixes the same fields in the same order,
 * so two equal instances of this class hash alike.
 */
package org.zennoren.plugins.report.rest.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.zennoren.plugins.report.api.ReportLayout;
import org.zennoren.plugins.report.api.ReportWidgetPosition;
import org.zennoren.plugins.views.search.Parameter;
import org.joda.time.DateTimeZone;

/**
 * Value type whose equality and hash cover all twelve fields. Fields marked @Nullable may be null;
 * every other field, including the Optionals, is required.
 */
final class AutoValue_ReportRequest extends ReportRequest {
  private final String title;
  @Nullable
  private final String subtitle;
  @Nullable
  private final String logoDataUrl;
  @Nullable
  private final String description;
  /**
   * Stored as passed in, and widgets() returns that same list reference.
   */
  private final List<ReportWidgetReference> widgets;
  @Nullable
  private final List<ReportWidgetPosition> positions;
  /**
   * Absence is Optional.empty(); a null Optional itself is rejected by the constructor.
   */
  private final Optional<ReportDelivery> delivery;
  private final Optional<DateTimeZone> timezone;
  @Nullable
  private final ReportLayout layout;
  private final Map<String, Parameter.Binding> parameterValues;
  /**
   * Plain booleans have no null state, so the constructor has nothing to check for them and equals
   * compares them with ==.
   */
  private final boolean hideWidgetDescription;
  private final boolean hideWidgetQuery;

  AutoValue_ReportRequest(
      String title,
      @Nullable String subtitle,
      @Nullable String logoDataUrl,
      @Nullable String description,
      List<ReportWidgetReference> widgets,
      @Nullable List<ReportWidgetPosition> positions,
      Optional<ReportDelivery> delivery,
      Optional<DateTimeZone> timezone,
      @Nullable ReportLayout layout,
      Map<String, Parameter.Binding> parameterValues,
      boolean hideWidgetDescription,
      boolean hideWidgetQuery) {
    // The required fields are checked in declaration order, so the exception names the first
    // missing one.
    if (title == null) {
      throw new NullPointerException("Null title");
    }
    this.title = title;
    this.subtitle = subtitle;
    this.logoDataUrl = logoDataUrl;
    this.description = description;
    if (widgets == null) {
      throw new NullPointerException("Null widgets");
    }
    this.widgets = widgets;
    this.positions = positions;
    // Only the Optional wrapper is checked: Optional.empty() passes, since that is how a request
    // without delivery is held.
    if (delivery == null) {
      throw new NullPointerException("Null delivery");
    }
    this.delivery = delivery;
    if (timezone == null) {
      throw new NullPointerException("Null timezone");
    }
    this.timezone = timezone;
    this.layout = layout;
    if (parameterValues == null) {
      throw new NullPointerException("Null parameterValues");
    }
    this.parameterValues = parameterValues;
    this.hideWidgetDescription = hideWidgetDescription;
    this.hideWidgetQuery = hideWidgetQuery;
  }

  @JsonProperty("title")
  @Override
  public String title() {
    return title;
  }

  @JsonProperty("subtitle")
  @Nullable
  @Override
  public String subtitle() {
    return subtitle;
  }

  /**
   * Serialized under "logo", not under the field's name.
   */
  @JsonProperty("logo")
  @Nullable
  @Override
  public String logoDataUrl() {
    return logoDataUrl;
  }

  @JsonProperty("description")
  @Nullable
  @Override
  public String description() {
    return description;
  }

  @JsonProperty("widgets")
  @Override
  public List<ReportWidgetReference> widgets() {
    return widgets;
  }

  @JsonProperty("positions")
  @Nullable
  @Override
  public List<ReportWidgetPosition> positions() {
    return positions;
  }

  @JsonProperty("delivery")
  @Override
  public Optional<ReportDelivery> delivery() {
    return delivery;
  }

  @JsonProperty("timezone")
  @Override
  public Optional<DateTimeZone> timezone() {
    return timezone;
  }

  @JsonProperty("layout")
  @Nullable
  @Override
  public ReportLayout layout() {
    return layout;
  }

  @JsonProperty("parameter_values")
  @Override
  public Map<String, Parameter.Binding> parameterValues() {
    return parameterValues;
  }

  /**
   * defaultValue only documents the default for schema tools; Jackson databind does not use it to
   * fill in a missing property.
   */
  @JsonProperty(value = "hide_widget_description", defaultValue = "false")
  @Override
  public boolean hideWidgetDescription() {
    return hideWidgetDescription;
  }

  @JsonProperty(value = "hide_widget_query", defaultValue = "false")
  @Override
  public boolean hideWidgetQuery() {
    return hideWidgetQuery;
  }

  @Override
  public String toString() {
    // Every field is printed in full, nulls as "null" and Optionals in their own toString form, so
    // a long logo data URL makes the whole string long.
    return "ReportRequest{"
        + "title=" + title
        + ", subtitle=" + subtitle
        + ", logoDataUrl=" + logoDataUrl
        + ", description=" + description
        + ", widgets=" + widgets
        + ", positions=" + positions
        + ", delivery=" + delivery
        + ", timezone=" + timezone
        + ", layout=" + layout
        + ", parameterValues=" + parameterValues
        + ", hideWidgetDescription=" + hideWidgetDescription
        + ", hideWidgetQuery=" + hideWidgetQuery
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // The test is against ReportRequest, not this class, so an instance of another ReportRequest
    // subclass with the same accessor values counts as equal.
    if (o instanceof ReportRequest) {
      ReportRequest that = (ReportRequest) o;
      // Required fields are called directly because the constructor ruled out null here; a
      // nullable field matches when both sides are null or both are equal.
      return this.title.equals(that.title())
          && (this.subtitle == null ? that.subtitle() == null : this.subtitle.equals(that.subtitle()))
          && (this.logoDataUrl == null ? that.logoDataUrl() == null : this.logoDataUrl.equals(that.logoDataUrl()))
          && (this.description == null ? that.description() == null : this.description.equals(that.description()))
          && this.widgets.equals(that.widgets())
          && (this.positions == null ? that.positions() == null : this.positions.equals(that.positions()))
          && this.delivery.equals(that.delivery())
          && this.timezone.equals(that.timezone())
          && (this.layout == null ? that.layout() == null : this.layout.equals(that.layout()))
          && this.parameterValues.equals(that.parameterValues())
          && this.hideWidgetDescription == that.hideWidgetDescription()
          && this.hideWidgetQuery == that.hideWidgetQuery();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Fields are mixed in declaration order with multiplier 1000003. A null field counts as 0 and
    // a boolean as 1231 (true) or 1237 (false), as Boolean.hashCode gives.
    int h$ = 1;
    // Worked start: h$ = 1 * 1000003, then XOR with a title "a" whose hash is 97 gives 1000003 ^
    // 97 = 999970. Products overflow and wrap in int arithmetic, and reordering the steps changes
    // every hash.
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= (subtitle == null) ? 0 : subtitle.hashCode();
    h$ *= 1000003;
    h$ ^= (logoDataUrl == null) ? 0 : logoDataUrl.hashCode();
    h$ *= 1000003;
    h$ ^= (description == null) ? 0 : description.hashCode();
    h$ *= 1000003;
    h$ ^= widgets.hashCode();
    h$ *= 1000003;
    h$ ^= (positions == null) ? 0 : positions.hashCode();
    h$ *= 1000003;
    h$ ^= delivery.hashCode();
    h$ *= 1000003;
    h$ ^= timezone.hashCode();
    h$ *= 1000003;
    h$ ^= (layout == null) ? 0 : layout.hashCode();
    h$ *= 1000003;
    h$ ^= parameterValues.hashCode();
    h$ *= 1000003;
    h$ ^= hideWidgetDescription ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= hideWidgetQuery ? 1231 : 1237;
    return h$;
  }
}
