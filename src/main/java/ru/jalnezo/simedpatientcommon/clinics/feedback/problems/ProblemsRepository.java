/*
 * Builds endpoint URLs for the clinic feedback problem API and issues one HTTP request per call.
 * Every method joins the server_url string resource with an endpoint path resource. It then hands
 * the request model and the expected response class to a request helper. Six methods return
 * nothing and report their outcome through the supplied listener, typed to the deserialised
 * response. getImageSynchronously alone returns the parsed message to its caller. The class keeps
 * no state, so calls are independent and may be made in any order.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems;

import android.content.Context;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.AddMessageToProblemRequestResponse;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.AddProblemMessageRequestModel;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.CreateProblemRequestModel;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.CreateProblemResponseModel;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemInfo;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemInformationRequestModel;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemListResponse;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemMessage;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemMessageInformationRequest;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.UserInformationRequestModel;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.network.HttpAsyncHelper;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;

public class ProblemsRepository {

	public static void sendProblem(Context context,
								   CreateProblemRequestModel problemRequestModel,
								   OnAsynchronousProcessingChangesListener<CreateProblemResponseModel> listener){
		// Plain concatenation adds no separator, so the endpoint path resource must supply
		// whatever joining character the server URL lacks.
		String url = context.getResources().getString(R.string.server_url) +
				context.getResources().getString(R.string.feedback_create_problem);

		HttpAsyncHelper<CreateProblemResponseModel> requestHelper = new HttpAsyncHelper<>(url, listener);
		requestHelper.post(problemRequestModel, CreateProblemResponseModel.class);
	}

	public static void getProblemCategories(Context context,
											int clinicId,
											OnAsynchronousProcessingChangesListener<ProblemCategory[]> listener) {
		String url = context.getResources().getString(R.string.server_url) +
				context.getResources().getString(R.string.feedback_problem_categories);

		// The category path carries a {MEDORG_ID} placeholder, and String.replace swaps every
		// occurrence for the clinic id as decimal text, so clinic 12 puts "12" in its place.
		url = url.replace("{MEDORG_ID}", clinicId + "");

		HttpAsyncHelper<ProblemCategory[]> requestHelper = new HttpAsyncHelper<>(url, listener);
		// The response is parsed straight into an array type rather than into a wrapper model.
		requestHelper.get(ProblemCategory[].class);
	}

	public static void getProblemsList(Context context, UserInformationRequestModel requestModel,
											OnAsynchronousProcessingChangesListener<ProblemListResponse> listener) {
		String problemsList = context.getResources().getString(R.string.problems_list);

		String url = context.getResources().getString(R.string.server_url) + problemsList;

		HttpAsyncHelper<ProblemListResponse> requestHelper = new HttpAsyncHelper<>(url, listener);
		// The list is fetched with POST, so the user details travel in the request body rather
		// than in the URL.
		requestHelper.post(requestModel, ProblemListResponse.class);
	}

	public static void getProblemInformation(Context context, ProblemInformationRequestModel requstModel,
											 OnAsynchronousProcessingChangesListener<ProblemInfo> listener){
		String url = context.getResources().getString(R.string.server_url) +
				context.getResources().getString(R.string.problem_information);

		HttpAsyncHelper<ProblemInfo> requestHelper = new HttpAsyncHelper<>(url, listener);
		requestHelper.post(requstModel, ProblemInfo.class);
	}

	public static void sendMessage(Context context,
								   AddProblemMessageRequestModel messageRequestModel,
								   OnAsynchronousProcessingChangesListener<AddMessageToProblemRequestResponse> listener){
		String url = context.getResources().getString(R.string.server_url) +
				context.getResources().getString(R.string.add_message_to_problem);

		HttpAsyncHelper<AddMessageToProblemRequestResponse> requestHelper = new HttpAsyncHelper<>(url, listener);
		requestHelper.post(messageRequestModel, AddMessageToProblemRequestResponse.class);
	}

	public static void markMessageAsReaded(Context context,
										   ProblemMessageInformationRequest messageRequestModel,
										   OnAsynchronousProcessingChangesListener<String> listener){
		String url = context.getResources().getString(R.string.server_url) +
				context.getResources().getString(R.string.mark_problem_message_as_readed);

		HttpAsyncHelper<String> requestHelper = new HttpAsyncHelper<>(url, listener);
		// With String as the response type, the listener receives the reply without it being
		// mapped to a model.
		requestHelper.post(messageRequestModel, String.class);
	}

	public static ProblemMessage getImageSynchronously(Context context,
													   ProblemMessageInformationRequest messageRequestModel){
		String url = context.getResources().getString(R.string.server_url) +
				context.getResources().getString(R.string.get_feedback_message);

		// This uses the plain HttpHelper rather than the async one, and the result is produced
		// within this call, so callers get the message from the return value instead of through a
		// listener.
		HttpHelper<ProblemMessage> requestHelper = new HttpHelper<>();

		// Only the data field of the helper's result is handed back to the caller.
		return requestHelper.SendPost(url, messageRequestModel, ProblemMessage.class).data;
	}
}
