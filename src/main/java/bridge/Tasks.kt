package bridge

import kotlinx.coroutines.Job

/**
 * Native modules' running tasks by id, with the ids of tasks already finished and of cancels
 * that arrived before their task was registered; read and changed while holding this object.
 */
class Tasks {
    val running = HashMap<Long, Job>()
    val finished = HashSet<Long>()
    val canceled = HashSet<Long>()
}
