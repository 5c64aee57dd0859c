package com.torrenex.agent.config.base;

/**
 * A bean that is stored as XML, one row per bean; the id is the row's, null until the bean is first stored.
 */
public abstract class AbstractXmlBean extends AbstractBean {

	private Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
