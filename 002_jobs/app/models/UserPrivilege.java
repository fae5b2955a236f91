package models;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Query;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import play.db.jpa.JPA;
import play.db.jpa.JPQL;
import play.db.jpa.Model;
import play.mvc.Scope;

@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames={"user_id", "privilege_name"}))
public class UserPrivilege extends Model {

	@ManyToOne
	@JoinColumn(nullable=false)
	public User user;

	@ManyToOne
	@JoinColumn(nullable=false)
	public Privilege privilege;

	public static UserPrivilege get(User user, Privilege privilege) {
		Query q = JPA.em().createQuery("from UserPrivilege where user = ? and privilege = ?")
			.setParameter(1, user)
			.setParameter(2, privilege);
		UserPrivilege result = (UserPrivilege) q.getSingleResult();
		return result;
	}
	
	public UserPrivilege(User user, Privilege privilege) {
		this.user = user;
		this.privilege = privilege;
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("user = ").append(this.user.username).append(", ");
		result.append("privilege = ").append(this.privilege.name);
		return result.toString();
	}
	
	public UserPrivilege() {}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Privilege getPrivilege() {
		return privilege;
	}

	public void setPrivilege(Privilege privilege) {
		this.privilege = privilege;
	}

	public static long count()
	{
		return JPQL.instance.count("models.UserPrivilege");
	}
	
	public static long count(String query, Object[] params)
	{
		return JPQL.instance.count("models.UserPrivilege", query, params);
	}
	
	public static java.util.List findAll()
	{
		return JPQL.instance.findAll("models.UserPrivilege");
	}
	
	public static play.db.jpa.JPABase findById(Object id)
	{
		return JPQL.instance.findById("models.UserPrivilege", id);
	}
	
	public static play.db.jpa.GenericModel.JPAQuery find(String query, Object[] params)
	{
		return JPQL.instance.find("models.UserPrivilege", query, params);
	}
	
	public static play.db.jpa.GenericModel.JPAQuery find()
	{
		return JPQL.instance.find("models.UserPrivilege");
	}
	
	public static play.db.jpa.GenericModel.JPAQuery all()
	{
		return JPQL.instance.all("models.UserPrivilege");
	}
	
	public static int delete(String query, Object[] params)
	{
		return JPQL.instance.delete("models.UserPrivilege", query, params);
	}
	
	public static int deleteAll()
	{
		return JPQL.instance.deleteAll("models.UserPrivilege");
	}
	
	public static play.db.jpa.JPABase findOneBy(String query, Object[] params)
	{
		return JPQL.instance.findOneBy("models.UserPrivilege", query, params);
	}

	public static play.db.jpa.JPABase create(String type, Scope.Params params)
	{
		return JPQL.instance.create("models.UserPrivilege", type, params);
	}
}
