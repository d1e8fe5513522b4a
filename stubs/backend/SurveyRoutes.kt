/*
 * The stub backend's survey routes (module io.selrator.survey), served from the catalog's "surveys"
 * and the records "survey_starts", "survey_responses", "survey_abandons" and "survey_events".
 *   fetch-survey       {survey_id, customer_id?, anonymous_id?}            -> the survey {id, name, trigger_events, questions[{id, text, type, options[{id, label}]}]}
 *   start-survey       {survey_id, customer_id?, anonymous_id?, platform}  -> {respondent_id, status:"started"}
 *   submit-survey      {survey_id, answers[{question_id, option_ids?, text?}], customer_id?, anonymous_id?, platform,
 *                       custom_variables?, respondent_id?}                  -> {respondent_id, status:"completed"}
 *   abandon-survey     {survey_id, respondent_id}                          -> {respondent_id, status:"abandoned"}
 *   track-survey-event {event_name, survey_id, properties?}                -> {success:true}
 *   list-surveys       {customer_id?, anonymous_id?}                       -> {surveys[{id, name, trigger_events}]}, those not completed by that user
 */
package io.selrator.stubs.backend

@Suppress("UNCHECKED_CAST")
object SurveyRoutes {
    fun register(server: BackendServer) {
        val st = server.state
        fun surveys() = st.catalog["surveys"] as? List<Map<String, Any?>> ?: emptyList()
        fun survey(r: Request) = r.need("survey_id").let { id ->
            surveys().firstOrNull { it["id"] == id } ?: throw HttpError(404, "SURVEY_NOT_FOUND", "Unknown survey: $id")
        }
        fun Request.user() = mapOf("customer_id" to str("customer_id"), "anonymous_id" to str("anonymous_id"))
        fun status(respondentId: String) = when {
            st.records("survey_responses").any { it["respondent_id"] == respondentId } -> "completed"
            st.records("survey_abandons").any { it["respondent_id"] == respondentId } -> "abandoned"
            else -> "started"
        }
        /** The started respondent [r] names for its survey, or an error. */
        fun respondent(r: Request, surveyId: Any?): String {
            val id = r.need("respondent_id")
            st.records("survey_starts").firstOrNull { it["respondent_id"] == id && it["survey_id"] == surveyId }
                ?: throw HttpError(404, "RESPONDENT_NOT_FOUND", "Unknown respondent: $id")
            if (status(id) != "started") throw HttpError(409, "SURVEY_CLOSED", "Respondent $id already ${status(id)}")
            return id
        }

        server.route("fetch-survey") { survey(it) }
        server.route("start-survey") { r ->
            val id = newId("resp")
            st.store("survey_starts", r.user() + mapOf("respondent_id" to id, "survey_id" to survey(r)["id"], "platform" to r.str("platform")))
            mapOf("respondent_id" to id, "status" to "started")
        }
        server.route("submit-survey") { r ->
            val s = survey(r)
            val questions = (s["questions"] as List<Map<String, Any?>>).associateBy { it["id"] }
            val answers = r.body["answers"] as? List<Map<String, Any?>> ?: throw HttpError(400, "MISSING_FIELD", "answers is required")
            for (a in answers) {
                val q = questions[a["question_id"]] ?: throw HttpError(400, "INVALID_ANSWER", "Unknown question: ${a["question_id"]}")
                val options = (q["options"] as? List<Map<String, Any?>>).orEmpty().map { it["id"] }
                if ((a["option_ids"] as? List<Any?>).orEmpty().any { it !in options }) throw HttpError(400, "INVALID_ANSWER", "Unknown option for ${q["id"]}")
            }
            val id = if (r.str("respondent_id") != null) respondent(r, s["id"]) else newId("resp").also {
                st.store("survey_starts", r.user() + mapOf("respondent_id" to it, "survey_id" to s["id"], "platform" to r.str("platform")))
            }
            st.store("survey_responses", r.user() + mapOf(
                "respondent_id" to id, "survey_id" to s["id"], "answers" to answers,
                "custom_variables" to r.body["custom_variables"], "platform" to r.str("platform"),
            ))
            mapOf("respondent_id" to id, "status" to "completed")
        }
        server.route("abandon-survey") { r ->
            val id = respondent(r, survey(r)["id"])
            st.store("survey_abandons", mapOf("respondent_id" to id, "survey_id" to r.str("survey_id")))
            mapOf("respondent_id" to id, "status" to "abandoned")
        }
        server.route("track-survey-event") { r ->
            st.store("survey_events", mapOf("event_name" to r.need("event_name"), "survey_id" to survey(r)["id"], "properties" to r.body["properties"]))
            mapOf("success" to true)
        }
        server.route("list-surveys") { r ->
            val user = r.user().filterValues { it != null }
            val done = st.records("survey_responses").filter { resp -> user.any { (k, v) -> resp[k] == v } }.map { it["survey_id"] }
            mapOf("surveys" to surveys().filter { it["id"] !in done }.map {
                mapOf("id" to it["id"], "name" to it["name"], "trigger_events" to (it["trigger_events"] ?: emptyList<String>()))
            })
        }
    }
}
