/*
 * Persists named string settings, with save acting as an upsert keyed by name so that an existing
 * row is updated in place. Each save stamps modified with System.nanoTime, which getModifiedSince
 * compares against; get reads a value back, or null.
 */
package models.failover;

import java.util.List;

import javax.persistence.Entity;

import play.Logger;
import play.data.validation.Required;
import play.db.jpa.Model;

@Entity
public class RuntimeMutableProperty extends Model{

	@Required
	public String name;
	
	@Required
	public String value;
	
	@Required
	public long modified;
	
	public RuntimeMutableProperty(String name, String value){
		this.name = name;
		this.value = value;
		this.modified = System.nanoTime();
	}

	public RuntimeMutableProperty(String name, long value) {
		this.name = name;
		this.value = Long.toString(value);
		this.modified = System.nanoTime();
	}

	/**
	 * Returns the first matching row's value, or null when no row has this name.
	 */
	public static String get(String name) {
		List<RuntimeMutableProperty> list = RuntimeMutableProperty.find("byName", name).fetch();
		if(list != null && !list.isEmpty()){
			return list.get(0).value;
		}
		return null;
	}

	public RuntimeMutableProperty() {
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Deleting keeps the row and stores an empty value instead.
	 */
	@Override
	public RuntimeMutableProperty delete() {
		this.value = "";
		return this.save();
	}
	
	
	@Override
	public RuntimeMutableProperty save() {
		if(this.name == null){
			throw new IllegalArgumentException("Get a name! Name can't be null!");
		}
		this.modified = System.nanoTime();
		RuntimeMutableProperty save = updateOrCreate();
		Logger.debug("Saved RMT name = " + this.name + ", val = " + this.value);
		return save;
	}

	
	/**
	 * An existing row with the same name receives this value and is returned in place of this
	 * instance.
	 */
	private RuntimeMutableProperty updateOrCreate() {
		List<RuntimeMutableProperty> list = RuntimeMutableProperty.find("from RuntimeMutableProperty where name = ?",this.name).fetch();
		if(list != null && !list.isEmpty()){
			list.get(0).value = this.value;
			list.get(0).modified = System.nanoTime();
			list.get(0)._save();
			return list.get(0);
		}else{
			return super.save();
		}
	}

	/**
	 * The argument must be a System.nanoTime reading from this JVM for the comparison to mean
	 * anything.
	 */
	public List<RuntimeMutableProperty> getModifiedSince(long time){
		return RuntimeMutableProperty.find("from RuntimeMutableProperty where modified > ?", time).fetch();
	}
	
	public static RuntimeMutableProperty add(String name, String val) {
		return new RuntimeMutableProperty(name, val).save();
	}
}
