/*
 * Holds, for JAXB, a tree of conditions. Each Rule has an operator, an optional target and string
 * value, display names and child Rules of the same type. booleanValue, integerValue and type are
 * written as attributes. Optional values use wrapper types or nullable fields so their absence can
 * be detected with the isSet... methods, and the primitive getters fall back to defaults.
 */
package com.ibm.ram.internal.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Rule", propOrder = {
    "operator",
    "target",
    "stringValue",
    "childRules",
    "targetDisplayName",
    "valueDisplayName"
})
public class Rule
{
  @XmlElement(required=true)
  protected RuleOperator operator;
  protected String target;
  protected String stringValue;
  // Each child appears as a repeated childRule element. Because the type is recursive, rules nest
  // to any depth.
  @XmlElement(required=true, name="childRule")
  protected List<Rule> childRules;

  protected String targetDisplayName;
  protected String valueDisplayName;
  
  @XmlAttribute
  protected Boolean booleanValue;
  @XmlAttribute
  protected Integer integerValue;
  @XmlAttribute
  protected RuleType type;
  
  public RuleOperator getOperator()
  {
    return operator;
  }
  
  public void setOperator(RuleOperator value)
  {
    this.operator = value;
  }
  
  public String getTarget()
  {
    return target;
  }
  
  public void setTarget(String value)
  {
    this.target = value;
  }
  
  public boolean isSetTarget()
  {
    return (target != null);
  }
  
  public String getStringValue()
  {
    return stringValue;
  }
  
  public void setStringValue(String value)
  {
    this.stringValue = value;
  }
  
  public boolean isSetStringValue()
  {
    return (stringValue != null);
  }
  
  // The list is created empty on first call and returned live, so adding to it attaches child
  // rules to this rule.
  public List<Rule> getChildRules()
  {
    if (childRules == null)
    {
      childRules = new ArrayList<Rule>();
    }
    
    return childRules;
  }
  
  // Returns true only for a non-empty list. An empty list counts as unset, even one that
  // getChildRules just created.
  public boolean isSetChildRules()
  {
    return (childRules != null && !childRules.isEmpty());
  }
  
  public void unsetChildRules()
  {
    childRules = null;
  }
  
  public String getTargetDisplayName()
  {
    return targetDisplayName;
  }
  
  public void setTargetDisplayName(String value)
  {
    this.targetDisplayName = value;
  }
  
  public String getValueDisplayName()
  {
    return valueDisplayName;
  }
  
  public void setValueDisplayName(String value)
  {
    this.valueDisplayName = value;
  }
  
  // An absent booleanValue reads as false. Use isSetBooleanValue to tell that apart from an
  // explicit false.
  public boolean isBooleanValue()
  {
    if (booleanValue == null)
    {
      return false;
    }
    
    return booleanValue;
  }
  
  public void setBooleanValue(boolean value)
  {
    booleanValue = value;
  }
  
  public boolean isSetBooleanValue()
  {
    return (booleanValue != null);
  }
  
  public void unsetBooleanValue()
  {
    booleanValue = null;
  }
  
  // An absent integerValue reads as -1, so a stored -1 and no value look the same here. Only
  // isSetIntegerValue tells them apart.
  public int getIntegerValue()
  {
    if (integerValue == null)
    {
      return -1;
    }
    
    return integerValue;
  }
  
  public void setIntegerValue(int value)
  {
    integerValue = value;
  }
  
  public boolean isSetIntegerValue()
  {
    return (integerValue != null);
  }
  
  public void unsetIntegerValue()
  {
    integerValue = null;
  }
  
  public RuleType getType()
  {
    return type;
  }
  
  public void setType(RuleType value)
  {
    this.type = value;
  }
}
