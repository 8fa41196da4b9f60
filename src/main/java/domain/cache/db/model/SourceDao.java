/*
 * DAO contract that lists one project's LayerEntity rows and deletes all rows.
 */
package domain.cache.db.model;

public interface SourceDao {
  java.util.List<LayerEntity> getSourcesForProject(String projectId);

  void deleteAll();
}
