/*
 * Base for cloneable trigger actions: each subclass supplies its action type and an optional
 * parameter text, and getDescription joins the two into one display string.
 */
package com.torrenex.data.config.triggers.actions;

import com.torrenex.agent.config.base.AbstractXmlBean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TriggerAction extends AbstractXmlBean implements Cloneable
{
	@NotNull
	public abstract ActionType getActionType();


	@Nullable
	protected abstract String getParameterDescription();


	/**
	 * Without a parameter description only the action type is printed; with parameter "x" the
	 * result is the type followed by " [x]".
	 */
	public String getDescription()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(getActionType());
		String parameterDescription = getParameterDescription();
		if (parameterDescription != null)
		{
			sb.append(" [").append(parameterDescription).append("]");
		}
		return sb.toString();
	}


	@Override
	public TriggerAction clone()
	{
		try
		{
			// The class implements Cloneable, so the checked exception is wrapped as unchecked
			// rather than declared by callers.
			return (TriggerAction) super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			throw new RuntimeException(ex); // Should never happen
		}
	}
}
