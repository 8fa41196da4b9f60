/*
 * DAO contract that lists one project's SourceEntity rows and deletes all rows.
 */
package domain.cache.db.model;

public interface LayerDao {
  java.util.List<SourceEntity> getLayersForProject(String projectId);

  void deleteAll();
}
