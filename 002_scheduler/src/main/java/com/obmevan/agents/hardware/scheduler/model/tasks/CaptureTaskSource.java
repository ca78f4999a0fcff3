/*
 * Keeps capture tasks in the database and in a lazily loaded in-memory map keyed by task ID, with
 * actions rebuilt by the action builder on load and on save. saveTask and removeTask write the
 * database first, then update the map if it has been loaded. getTasksForEvents returns copies, not
 * cached instances. LOCK guards the map.
 */
package com.obmevan.agents.hardware.scheduler.model.tasks;

import com.obmevan.agents.configuration_module.model.proxies.ORMProxy;
import com.obmevan.agents.hardware.scheduler.model.builders.CaptureTaskActionBuilder;
import com.obmevan.scheduler.model.abstracts.Event;
import com.obmevan.scheduler.model.abstracts.Task;
import com.obmevan.scheduler.model.abstracts.TaskSource;
import com.obmevan.share.utils.data_structures.Cached;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CaptureTaskSource extends TaskSource {

	private final Object LOCK = new Object();

	private ORMProxy.ORM _database;

	private CaptureTaskActionBuilder _builder;
	
	/**
	 * Runs on first access, loading every row and building its actions; the LinkedHashMap keeps
	 * query order.
	 */
	private final Cached.Default<Map<Integer, Task>> _tasks =
			(Cached.Default) Cached.Default.make( () -> {
				synchronized ( LOCK ) {
					Map<Integer, Task> tasks = Maps.newLinkedHashMap();
					
					for ( CaptureTask task : _database.using( CaptureTask.class ).queryForAll() ) {
						task.setActions( _builder.buildActionsForTask( task ) );
						tasks.put( task.getID(), task );
					}
					
					return tasks;
				}
			} );

	public CaptureTaskSource( ORMProxy.ORM database, CaptureTaskActionBuilder builder ) {
		_database = database;
		_builder = builder;
	}

	/**
	 * Copies through the copy constructor, so callers can change the returned tasks without
	 * touching the cache.
	 */
	public List<Task> getTasksForEvents( List<Event> events ) {
		
		final List<String> eventIDs = ImmutableList.copyOf( Iterables.transform( events, event -> event.getID() ) );
		final List<Task> tasks = Lists.newArrayList();
		
		synchronized ( LOCK ) {
			tasks.addAll( _tasks.get().values().stream()
					.filter( task -> eventIDs.contains( task.getEventID() ) )
					.map( task -> new CaptureTask( (CaptureTask)task ) )
					.collect( Collectors.toList() ) );
		}
		
		return tasks;
	}

	@Override
	public void removeTask( Task task ) {
		assert( task instanceof CaptureTask );

		CaptureTask captureTask = (CaptureTask)task;
		_database.using( CaptureTask.class ).delete( captureTask );
		
		synchronized ( LOCK ) {
			// Touches the map only if it is loaded or loading; otherwise a later load reads the
			// database, which already lacks the row.
			_tasks.ifLoadingOrLoadedThen( tasks -> {
				Task previous = tasks.remove( captureTask.getID() );
			} );
		}
	}

	@Override
	public void saveTask( Task task ) {
		assert( task instanceof CaptureTask );
		
		final CaptureTask captureTask = (CaptureTask)task;
		// Zero means the row was never created, because the ID is generated by the database.
		if ( captureTask.getID() == 0 ) {
			//	delete any existing tasks for this event id
			deleteAllTasksForEventID( captureTask.getEventID() );

			// ORMLite create writes the generated ID back into the task, so the later put uses the
			// real key.
			_database.using( CaptureTask.class ).create( captureTask );
		} else {
			_database.using( CaptureTask.class ).update( captureTask );
		}
		
		synchronized ( LOCK ) {
			captureTask.setActions( _builder.buildActionsForTask( captureTask ) );
			
			_tasks.ifLoadingOrLoadedThen( tasks -> {
				Task previous = tasks.put( captureTask.getID(), task );
			} );
		}
	}

	/**
	 * Goes through removeTask for each match so the cached map drops them as well as the table.
	 */
	private void deleteAllTasksForEventID(String eventID) {
		List<CaptureTask> existingTasksForEvent = _database.using(CaptureTask.class).queryForEq("eventID", eventID);

		for (CaptureTask taskForEvent : existingTasksForEvent) {
			removeTask(taskForEvent);
		}
    }
}
