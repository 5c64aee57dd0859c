/*
 * Field reader that formats every requested key directly against the data object through a
 * ValueLookup, with no key-resolution step; init must run before any read or describe call.
 */
package com.torrenex.agent.base.field.lookup;

class EagerFieldReader extends AbstractFieldReader {
	
	private ValueLookup lookup;
	
	public void init(ValueLookup _lookup, Object data, String name) {
		super.setup(data, name);
		lookup = _lookup;
	}

	@Override
	public String readField(String key) {
		// Slot 0 of the inherited args array carries the key into formatSafe.
		args[0] = key;
		CharSequence text = lookup.formatSafe(data, args);
		if (text == null) {
			return null;
		} else {
			return text.toString();
		}
	}

	@Override
	public String describe() {
		if (cachedName == null) {
			return lookup.describeKey(data);
		} else {
			return cachedName;
		}
	}

}
