/*
 * Lists the outcomes a backend request can report and turns each into a localized message from
 * StringIds. BackendRequest.getErrorResponse maps server error codes onto these constants, while
 * the perform methods set outcomes such as NetworkError, Success and Failed directly. The static
 * minimum password length filled in during error mapping is read back when a description is built.
 */
package com.melletor.karttaselaincore.backend;

import android.content.Context;

import app.resources.ids.StringIds;

public enum BackendResult 
{
	NetworkError,
	Success,
	Failed,
	InternalServiceError,
	YepzonServerError,
	InvalidTicket,
	EmailOrPasswordInvalid,
	EmailAddressRequired,
	InvalidEmailAddress,
	DuplicateUser,
	InvalidPasswordLength, 
	CouponCodeNotValid,
	InvalidCode,
	TooOldApplicationVersion,
	InvalidData,
	SubscriptionRequired,
	SyncInfoNotFound,
	TrackerNotFound,
	NameRequired,
	DuplicateName,
	NoLocationAvailable,
	TrackerAlreadyExists,
	InvalidReportingInterval,
	InvalidTrackingInterval,
	GroupNotFound,
	NotGroupOwner,
	JoinCodeRequired,
	JoinCodeExpired,
	AlreadyMember,
	UserNameNotSet,
	DeviceOutOfDiskSpace;
	
	// Minimum password length as reported by the server, if known
	public static String sPassWordMinLength;

	/**
	 * Same as the two-argument form with no creation context, so DuplicateName and
	 * TrackerAlreadyExists get their generic messages.
	 */
	public String getErrorDescription(Context context)
	{
		return getErrorDescription(context, null);
	}
	
	/**
	 * Picks a string resource per constant. Constants without their own case, namely
	 * CouponCodeNotValid, InvalidData, SyncInfoNotFound and UserNameNotSet, fall to the default
	 * and share the generic failure text with Success and Failed.
	 */
	public String getErrorDescription(Context context, TrackerCreationContext trackerCreationContext)
	{
		switch (this)
		{            
		case Success:
		case Failed:
		default:
			return context.getString(StringIds.errorFailed);
		case NetworkError:
			return context.getString(StringIds.errorNetwork);
		case InternalServiceError:
			return context.getString(StringIds.errorInternalService);
		case YepzonServerError:
			return context.getString(StringIds.errorServer);
		case InvalidTicket:
			return context.getString(StringIds.errorInvalidTicket);
        case EmailOrPasswordInvalid:
            return context.getString(StringIds.errorEmailOrPasswordInvalid);
        case EmailAddressRequired:
        	return context.getString(StringIds.errorEmailAddressRequired);
        case InvalidEmailAddress:
        	return context.getString(StringIds.errorInvalidEmailAddress);
        case DuplicateUser:
        	return context.getString(StringIds.errorDuplicateUser);
        case InvalidPasswordLength:
        	// Uses the formatted message only once a minimum has been parsed from a server reply;
        	// until then sPassWordMinLength is null and the plain message is shown.
        	return (sPassWordMinLength == null ? context.getString(StringIds.errorInvalidPasswordLength) :
        		String.format(context.getString(StringIds.errorInvalidPasswordLengthFormat), sPassWordMinLength));
        case InvalidCode:
        	return context.getString(StringIds.errorInvalidCode);
        case TooOldApplicationVersion:
        	return context.getString(StringIds.errorTooOldApplicationVersion);
        case SubscriptionRequired:
        	return context.getString(StringIds.errorSubscriptionRequired);
        case TrackerNotFound:
        	return context.getString(StringIds.errorTrackerNotFound);
        case NameRequired:
        	return context.getString(StringIds.errorNameRequired);
        case DuplicateName:
        	// Either creation context selects the tracker-creation wording; a null context gives
        	// the general duplicate-name text.
        	if (trackerCreationContext == TrackerCreationContext.CreatingTracker || trackerCreationContext == TrackerCreationContext.CreatingYepzonTracker)
        		return context.getString(StringIds.errorDuplicateNameCreatingTracker);
        	return context.getString(StringIds.errorDuplicateName);
        case NoLocationAvailable:
        	return context.getString(StringIds.errorUnavailable);
        case TrackerAlreadyExists:
        	// Only the second creation context selects the external-tracker message; the first
        	// context and null share the ordinary one.
        	return (trackerCreationContext == TrackerCreationContext.CreatingYepzonTracker ? context.getString(StringIds.errorExternalTrackerAlreadyExists) : context.getString(StringIds.errorTrackerAlreadyExists));
        // Reporting and tracking intervals share one message, just as NoLocationAvailable and
        // DeviceOutOfDiskSpace share the unavailable text.
        case InvalidReportingInterval:
        	return (context.getString(StringIds.errorInvalidInterval));
        case InvalidTrackingInterval:
        	return (context.getString(StringIds.errorInvalidInterval));
        case GroupNotFound:
        	return (context.getString(StringIds.errorGroupNotFound));
        case NotGroupOwner:
        	return (context.getString(StringIds.errorNotGroupOwner));
        case JoinCodeRequired:
        	return (context.getString(StringIds.errorJoinCodeRequired));
        case JoinCodeExpired:
        	return (context.getString(StringIds.errorJoinCodeExpired));
        case AlreadyMember:
        	return (context.getString(StringIds.errorAlreadyMember));
        case DeviceOutOfDiskSpace:
        	return (context.getString(StringIds.errorUnavailable));
		}	
	}
}
