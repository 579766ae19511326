/*
 * Collects what a user enters for a new listing (contact, offer, department-specific vehicle or
 * real-estate attributes, images and terms acceptance) and turns it into two outputs: the JSON
 * body built by getPostObject and a local QOffer built by createOffer. validate appends a string
 * resource id to a caller's list for each missing or bad field, and reports most of them to
 * analytics. It hands department checks to the Vehicle and RealEstate objects. Vehicle and
 * RealEstate are created lazily by their getters and dropped by clearVerticalData. offer, contact
 * and productDepartment must be set before either output is built.
 */
package com.brivovio.qandroidapp.postobjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.managers.CategoryManager;
import com.brivovio.qandroidapp.managers.QAnalytics;
import com.brivovio.qandroidapp.managers.QSessionManager;
import com.brivovio.qandroidapp.objects.BaseEnums.Advertiser;
import com.brivovio.qandroidapp.objects.BaseEnums.Condition;
import com.brivovio.qandroidapp.objects.BaseEnums.Department;
import com.brivovio.qandroidapp.objects.BaseEnums.OfferType;
import com.brivovio.qandroidapp.objects.BaseEnums.Transmission;
import com.brivovio.qandroidapp.objects.BoundDomainObjectInfo;
import com.brivovio.qandroidapp.objects.DomainAttributeContainer;
import com.brivovio.qandroidapp.objects.DomainAttributeDef;
import com.brivovio.qandroidapp.objects.DomainObjectJsonBuilder;
import com.brivovio.qandroidapp.objects.Navigate;
import com.brivovio.qandroidapp.objects.QCategory;
import com.brivovio.qandroidapp.objects.QCurrency;
import com.brivovio.qandroidapp.objects.QLocation;
import com.brivovio.qandroidapp.objects.ValidationResult;
import com.brivovio.qandroidapp.searchobjects.QClassified;
import com.brivovio.qandroidapp.searchobjects.QCompany;
import com.brivovio.qandroidapp.searchobjects.QContact;
import com.brivovio.qandroidapp.searchobjects.QOffer;
import com.brivovio.qandroidapp.searchobjects.QRealestate;
import com.brivovio.qandroidapp.searchobjects.QVehicle;
import com.brivovio.qandroidapp.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterProductObject implements Serializable, DomainAttributeContainer<RegisterProductObject> {
  private static final long serialVersionUID = -3205991354052407915L;
  
  /**
   * Keys accepted by get(); get throws a RuntimeException for any other key.
   */
  public static final DomainAttributeDef _Vehicle = new DomainAttributeDef<RegisterProductObject, Vehicle>(R.string.vehicle);
  public static final DomainAttributeDef _Offer = new DomainAttributeDef<RegisterProductObject, Offer>(R.string.offer);

  private Contact contact;
  private Offer offer;
    /**
     * Sent unchanged as "site" in the post JSON.
     */
    private String site;
    private Vehicle vehicle;

    private RealEstate realEstate;
    /**
     * Only validate reads this; it adds an error while the value is false.
     */
    private boolean termsAccepted;
    private Department productDepartment;
    /**
     * Image strings sent under "images" and copied to the created offer. Starting with an empty
     * array means an unset list posts as []. These are kept apart from imageInfos, and
     * getImagePaths does not write back here.
     */
    private String[] images = new String[0];
    /**
     * Four fixed slots filled by index through setImageInfo; a null entry is an empty slot.
     */
    private ImageInfo[] imageInfos = createEmptyImageInfos();

    @NonNull
    private ImageInfo[] createEmptyImageInfos() {
        return new ImageInfo[4];
    }

    /**
     * Put as-is under "features"; org.json drops the key when the value is null.
     */
    private JSONObject features;
    /**
     * Random per instance and fixed for the object's lifetime; the field is not transient, so it
     * survives serialization.
     */
    private UUID internalId = UUID.randomUUID();

    public Contact getContact() {
        return contact;
    }
    public void setContact(Contact value) {
        this.contact = value;
    }

  public Offer getOffer() {
    return offer;
  }

  public void setOffer(Offer value) {
    this.offer = value;
  }

  public boolean getTermsAccepted() {
    return termsAccepted;
  }

  public void setTermsAccepted(boolean value) {
    this.termsAccepted = value;
  }

    /**
     * Created lazily so that callers and the JSON builder never see a null vehicle. createOffer
     * reads the field directly and therefore depends on this having been called first.
     */
    public Vehicle getVehicle()
    {
        if (vehicle == null)
            vehicle = new Vehicle();
        return vehicle;
    }

    /**
     * Lazily created, like getVehicle, so the real-estate branch of the JSON and validation never
     * see null.
     */
    public RealEstate getRealEstate() {
        if (realEstate == null) {
            realEstate = new RealEstate();
        }
        return realEstate;
    }

    /**
     * Both getters recreate empty objects on their next call, so any entered vehicle or
     * real-estate values are lost.
     */
    public void clearVerticalData() {
        realEstate = null;
        vehicle = null;
    }

    public void setSite(String value) {
        this.site = value;
    }

    public void setProductDepartment(Department value) {
        this.productDepartment = value;
    }

    public Department getProductDepartment() {
        return productDepartment;
    }

    public void setImages(String[] value) {
        this.images = value;
    }

    public void setFeatures(JSONObject value) {
        features = value;
    }

    /**
     * Returns null, not a partial object, when building fails; the exception goes to analytics
     * first.
     */
    public JSONObject getPostObject(Context context) {
        JSONObject object = null;
        try {
            object = createPostJSON();
        } catch (JSONException ex) {
            QAnalytics.sharedInstance(context).sendErrorReport(ex);
        }
        return object;
    }

    /**
     * Builds the product body in this order: top-level offer fields, an optional company block, a
     * contact block that also carries the offer's location, and a "subject" block whose content
     * depends on productDepartment.
     */
    private JSONObject createPostJSON() throws JSONException {
        JSONObject product = new JSONObject();
        product.put("site", site);
        // Device language code only, such as "en", not the full locale.
        product.put("locale", Locale.getDefault().getLanguage());
        product.put("business", getOffer().getAdvertiserType() == Advertiser.Business);
        product.put("type", getOffer().getOfferType().stringCode);
        // The "used" flag goes only on sale or wanted-to-buy offers outside real estate; rentals
        // and real estate omit the key.
        if (getOffer().getOfferType() != OfferType.ForRent && getOffer().getOfferType() != OfferType.WantToRent && productDepartment != Department.Realestate) {
            product.put("used", getOffer().getCondition() == Condition.Used);
        }

        product.put("price", getOffer().getPrice());
        product.put("fee", getOffer().getFee());
        product.put("feeInterval", getOffer().getFeeInterval().stringValue);
        // The raw currency value from the offer; createOffer instead resolves it through the
        // session.
        product.put("currency", offer.getCurrency());
        product.put("description", getOffer().getDescription());
        // Wanted-to-buy and wanted-to-rent offers post no "images" key at all.
        if (offer.getOfferType() != OfferType.WantToBuy && offer.getOfferType() != OfferType.WantToRent)
            product.put("images", getImagesJsonArray());
        product.put("terms", true);
        product.put("features", features);
        product.put("title", getOffer().getTitle());
        product.put("category", getOffer().getCategory().getCategoryID());
        // Business advertisers get a company block holding only the name; the other company fields
        // are sent as empty strings.
        if(getOffer().getAdvertiserType() == Advertiser.Business) {
            JSONObject company = new JSONObject();
            company.put("name", getContact().getCompanyName());
            company.put("webpage", "");
            company.put("logo", "");
            company.put("about", "");
            product.put("company", company);
        }
        // Town, administrative area, address and locality are added only when non-null. Latitude,
        // longitude and country are always put.
        JSONObject contact = new JSONObject();
        contact.put("name", this.contact.getName());
        contact.put("email", this.contact.getEmail());
        contact.put("phone", this.contact.getPhone());
        contact.put("hidePhone", this.contact.getHidePhone());
        contact.put("latitude", getOffer().getQLocation().getLatitude());
        contact.put("longitude", getOffer().getQLocation().getLongitude());
        if (getOffer().getQLocation().getTown() != null)
            contact.put("town", getOffer().getQLocation().getTown());
        contact.put("country", getOffer().getQLocation().getCountry());
        if (getOffer().getQLocation().getAdministrativeArea() != null)
            contact.put("administrative_area", getOffer().getQLocation().getAdministrativeArea());
        if (getOffer().getQLocation().getAddress() != null)
            contact.put("address", getOffer().getQLocation().getAddress());
        if (getOffer().getQLocation().getLocality() != null)
            contact.put("locality", getOffer().getQLocation().getLocality());
        contact.put("hideLocation", this.contact.getHideLocation());
        product.put("contact", contact);


        JSONObject subject = new JSONObject();
        // The builder is created for every department but only filled in the vehicle branch.
        // Calling getVehicle here also creates an empty vehicle if none existed.
        BoundDomainObjectInfo<RegisterProductObject, Vehicle> info = Vehicle.info.bind(this, getVehicle());
        DomainObjectJsonBuilder builder = new DomainObjectJsonBuilder<>(getVehicle(), info, subject);
        if (productDepartment == Department.Vehicle) {
            subject.put("productId", null);
            // Each add maps a vehicle attribute to a JSON key; the key names differ from the
            // attributes, with model year going to "year" and mileage to "milage".
            builder.add(Vehicle._Make, "make"); 
            builder.add(Vehicle._Model, "model"); 
            builder.add(Vehicle._ModelYear, "year");
            builder.add(Vehicle._Transmission, "transmission"); 
            builder.add(Vehicle._Fuel, "fuel"); 
            builder.add(Vehicle._Mileage, "milage");
            builder.add(Vehicle._MileageUnit, "milageUnit");  
        } else if (productDepartment == Department.Realestate) {
            final RealEstate re = getRealEstate();
            subject.put("productId", null);

            // Size goes out converted to square meters by the unit's toSquareMeter, plus the unit
            // id. Both the unit and the size must be set, or neither key is sent.
            if(re.get(RealEstate._SpaceSizeUnit) != null && re.get(RealEstate._SpaceSize) != null){
                subject.put("spacesize", re.get(RealEstate._SpaceSizeUnit).toSquareMeter(re.get(RealEstate._SpaceSize)));
                subject.put("spacesizeUnit", re.get(RealEstate._SpaceSizeUnit).id);
            }
            if(re.get(RealEstate._PlotSizeUnit) != null && re.get(RealEstate._PlotSize) != null){
                subject.put("lotsize", re.get(RealEstate._PlotSizeUnit).toSquareMeter(re.get(RealEstate._PlotSize)));
                subject.put("lotsizeUnit", re.get(RealEstate._PlotSizeUnit).id);
            }
            // The remaining real-estate fields are optional and sent only when set.
            if(re.get(RealEstate._NumberOfRooms) != null)
                subject.put("rooms", re.get(RealEstate._NumberOfRooms));
            if(re.get(RealEstate._FloorLevel) != null)
                subject.put("floor", re.get(RealEstate._FloorLevel));
            if(re.get(RealEstate._Stories) != null)
                subject.put("stories", re.get(RealEstate._Stories));
            if(re.get(RealEstate._YearBuilt) != null)
                subject.put("buildyear",re.get(RealEstate._YearBuilt));
        }
        product.put("subject", subject);
        return product;
    }

    /**
     * Wraps the images array in order.
     */
    private JSONArray getImagesJsonArray() {
        return new JSONArray(Arrays.asList(images));
    }

    /**
     * Builds a listing object for local display from the entered data. Ids are empty and the
     * company and seller scores are zero.
     */
    public QOffer createOffer(Context context)
    {
        QOffer pOffer;

        // A null productDepartment makes this switch throw a NullPointerException. Classified and
        // any other department both yield a QClassified.
        switch (productDepartment) {
            case Classified:
                pOffer = new QClassified();
                break;
            case Vehicle:
                pOffer = new QVehicle();
                break;
            case Realestate:
                pOffer = new QRealestate();
                break;
            default:
                pOffer = new QClassified();
                break;
        }
        pOffer.setTitle(offer.getTitle());
        pOffer.setBussiness(offer.getAdvertiserType() == Advertiser.Business);
        pOffer.setCategoryID(getOffer().getCategory().getCategoryID());

        // Reuses a company the new offer may already carry, then overwrites every field.
        QCompany pCompany = pOffer.getCompany();
        if(pCompany == null)
            pCompany = new QCompany();
        pCompany.setAbout("");
        pCompany.setExtension("");
        pCompany.setId("");
        pCompany.setLogo("");
        pCompany.setName(contact.getCompanyName());
        pCompany.setProductCount(0);
        pCompany.setWebpage("");
        pOffer.setCompany(pCompany);

        pOffer.setCondition(offer.getCondition());
        QContact pContact = pOffer.getContact();
        if(pContact == null)
            pContact = new QContact();
        pContact.setName(contact.getName());
        pContact.setEmail(contact.getEmail());
        pContact.setHidePhone(getContact().getHidePhone());
        pContact.setPhone(contact.getPhone());
        pContact.setLocation(getOffer().getQLocation());
        pContact.setHideLocation(getContact().getHideLocation());
        pContact.setScore(0);
        pContact.setWebshop(false);
        pOffer.setContact(pContact);
        // Creation time is the moment this method runs, in epoch milliseconds.
        pOffer.setCreated(System.currentTimeMillis());
        // The currency code is resolved to the session's currency object for local display; the
        // index prices are in USD, as the list gives them.
        QCurrency currency = QSessionManager.sharedInstance(context).getCurrency(offer.getCurrency());
        pOffer.setCurrency(currency);
        pOffer.setDescription(offer.getDescription());
        // Features are left empty here, unlike the post JSON, which sends the features object.
        pOffer.setFeatures(new HashMap<>(0));
        pOffer.setFee(offer.getFee());
        pOffer.setFeeInterval(offer.getFeeInterval());
        // An empty id, since no server id exists yet.
        pOffer.setId("");

        // Matches the JSON rule: wanted offers get no images.
        if (offer.getOfferType() != OfferType.WantToBuy && offer.getOfferType() != OfferType.WantToRent)
            pOffer.setImages(images);

        // Index fee and price come from the entered amounts through the resolved currency's
        // revertPrice; price itself stays as entered.
        pOffer.setIndexFee(currency.revertPrice(offer.getFee()));
        pOffer.setIndexPrice(currency.revertPrice(offer.getPrice()));
        pOffer.setPrice(offer.getPrice());
        pOffer.setType(offer.getOfferType());
        
        if(productDepartment != Department.Classified)
        if (productDepartment == Department.Vehicle && pOffer instanceof QVehicle) {
            QVehicle pVehicle = (QVehicle)pOffer;

            pVehicle.setMake(vehicle.get(Vehicle._Make));
            pVehicle.setModel(vehicle.get(Vehicle._Model));

            if(vehicle.get(Vehicle._ModelYear) != null)
                pVehicle.setYear(vehicle.get(Vehicle._ModelYear));
            if(vehicle.get(Vehicle._Mileage) != null)
                pVehicle.setMilage(vehicle.get(Vehicle._Mileage));
            // The transmission is stored as an integer code and mapped to the enum here.
            if(vehicle.get(Vehicle._Transmission) != null)
                pVehicle.setTransmission(Transmission.getTransmission(vehicle.get(Vehicle._Transmission)));

            pVehicle.setFuel(vehicle.get(Vehicle._Fuel));
        } else if (productDepartment == Department.Realestate && pOffer instanceof QRealestate) {
            QRealestate pRealestate = (QRealestate)pOffer;

            // Sizes are copied as entered, with no square-meter conversion, unlike the post JSON.
            if (realEstate.get(RealEstate._Stories) != null)
                pRealestate.setStories(realEstate.get(RealEstate._Stories));
            if (realEstate.get(RealEstate._FloorLevel) != null)
                pRealestate.setFloor(realEstate.get(RealEstate._FloorLevel));
            if (realEstate.get(RealEstate._SpaceSize) != null) {
                pRealestate.setSpaceSize(realEstate.get(RealEstate._SpaceSize));
            }
            if (realEstate.get(RealEstate._YearBuilt) != null)
                pRealestate.setBuildYear(realEstate.get(RealEstate._YearBuilt));
            if (realEstate.get(RealEstate._NumberOfRooms) != null)
                pRealestate.setRooms(realEstate.get(RealEstate._NumberOfRooms));
            if (realEstate.get(RealEstate._PlotSize) != null) {
                pRealestate.setLotSize(realEstate.get(RealEstate._PlotSize));
            }
        }

        return pOffer;
    }

    /**
     * Lets callers tell apart listing drafts that may share all other field values.
     */
    public UUID getInternalId() {
        return internalId;
    }

    /**
     * Appends to the caller's list without clearing it, so an empty list afterwards means valid.
     * Each failed field adds its label resource id, and every failure except terms is also
     * reported to analytics by field name.
     */
    public void validate(Context context, List<Integer> errors, CategoryManager catMan) {
        if (getOffer().getAdvertiserType() == Advertiser.Business) {
            if (Utils.isNullOrEmpty(getContact().getCompanyName())) {
                errors.add(R.string.companyname);
              
                QAnalytics.sharedInstance(context).reportInvalidField("companyName");
            }
        }

        // Only the first missing part adds an error. For example, a location with no city reports
        // "location city" and the country is not checked.
        QLocation loc = getOffer().getQLocation();
        if (loc == null) {
            errors.add(R.string.location);            
            QAnalytics.sharedInstance(context).reportInvalidField("location");
            
        } else if (loc.getCity() == null) {
            errors.add(R.string.location);            
            QAnalytics.sharedInstance(context).reportInvalidField("location city");
            
        } else if (loc.getCountry() == null) {
            errors.add(R.string.location);            
            QAnalytics.sharedInstance(context).reportInvalidField("location country");
            
        }

        if (Utils.isNullOrEmpty(getContact().getName())) {
            errors.add(R.string.name);
            
            QAnalytics.sharedInstance(context).reportInvalidField("advertiser name");  
        }

        // A missing email and a malformed one add the same resource id but are reported under
        // different analytics names.
        if (Utils.isNullOrEmpty(getContact().getEmail())) {
            errors.add(R.string.email);
            
            QAnalytics.sharedInstance(context).reportInvalidField("email");  
        } else if (!Utils.isValidEmail(getContact().getEmail())) {
            errors.add(R.string.email);
            
            QAnalytics.sharedInstance(context).reportInvalidField("badEmail");
        }
        
        if (Utils.isNullOrEmpty(getContact().getPhone())) {
            errors.add(R.string.phonenumber);
            
            QAnalytics.sharedInstance(context).reportInvalidField("phoneNumber");
        }

        if (Utils.isNullOrEmpty(getOffer().getTitle())) {
          errors.add(R.string.title);
          QAnalytics.sharedInstance(context).reportInvalidField("title");
        }

        // An unset price reads as 0. Rentals show a fee instead of a price.
        if (!getOffer().getOfferType().isRental() && getOffer().getPrice() == 0) {
            errors.add(R.string.price);
            QAnalytics.sharedInstance(context).reportInvalidField("price");
        }
            
        // Also runs the department-specific checks.
        validateCategory(context, errors, catMan);
              
        // Checked last and not reported to analytics.
        if (!getTermsAccepted()) {
          errors.add(R.string.please_accept_the_terms_and_conditions);
        }
    }

    /**
     * A category fails if none is chosen, if the manager cannot load it for the device language,
     * or if it has children and an id of four characters or fewer. For example, id "1203" with
     * children fails, while "120305" with children passes.
     */
    private void validateCategory(Context context, List<Integer> errors, CategoryManager catMan) {
        if (getOffer().getCategory() == null) {
            errors.add(R.string.category);
            
            QAnalytics.sharedInstance(context).reportInvalidField("category");  
        } else {
            QCategory category = catMan.loadCategory(getOffer().getCategory().getCategoryID(), Locale.getDefault().getLanguage());
            if (category == null || (category.haveChildren() && category.getCategoryID().length() <= 4)) {
                errors.add(R.string.category);
                
                QAnalytics.sharedInstance(context).reportInvalidField("category");
            }

            // Vehicle and real-estate checks run only when a category is set, and only for the
            // current department.
            if (getProductDepartment() == Department.Realestate) {
                validateRealEstate(errors);
            } else if (getProductDepartment() == Department.Vehicle) {
                validateVehicle(errors);
            }
        }
    }

    /**
     * Collects the real-estate validation results and adds each message code to the error list.
     */
    private void validateRealEstate(List<Integer> errors) {
        RealEstate realEstate = getRealEstate();
        List<ValidationResult> validationResults = new ArrayList<ValidationResult>();
        realEstate.validate(this,getRealEstate(), validationResults);
        for (ValidationResult validationResult : validationResults)
            errors.add(validationResult.messageCode);
    }

    /**
     * Same as validateRealEstate, using the lazily created vehicle.
     */
    private void validateVehicle(List<Integer> errors) {
        List<ValidationResult> validationResults = new ArrayList<ValidationResult>();
        getVehicle().validate(this, getVehicle(), validationResults);
        for (ValidationResult validationResult : validationResults)
            errors.add(validationResult.messageCode);
    }

    /**
     * Resolves only _Vehicle and _Offer. The cast is unchecked, so the caller's type parameter
     * must match the key.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(DomainAttributeDef<RegisterProductObject, T> attr) {
        Object result;
        if(attr == _Vehicle)
            result = getVehicle();
        else if(attr == _Offer)
            result = getOffer();
        else
            throw new RuntimeException("NOt supported yet");

        return (T)result;
    }

    @Override
    public <T> void set(DomainAttributeDef<RegisterProductObject, T> attr, T value) {

    }

    /**
     * Two-step lookup, such as a vehicle attribute reached through _Vehicle, delegated to
     * Navigate.
     */
    @Override
    public <TAttr extends DomainAttributeContainer<TAttr>, TAttr2> TAttr2 get(DomainAttributeDef<RegisterProductObject, TAttr> attr, DomainAttributeDef<TAttr, TAttr2> attr2) {
        return Navigate.get(this, attr, attr2);
    }

    /**
     * Index must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
     */
    public void setImageInfo(int index, ImageInfo imageInfo) {
        imageInfos[index] = imageInfo;
    }

    public ImageInfo getImageInfo(int index) {
        return imageInfos[index];
    }

    /**
     * Returns the paths of filled slots in slot order, skipping empty ones. For example, slots [a,
     * null, c, null] give [a, c].
     */
    public String[] getImagePaths() {
        List<String> paths = new ArrayList<>();
        for (ImageInfo info : imageInfos) {
            if (info != null)
                paths.add(info.path);
        }
        return paths.toArray(new String[paths.size()]);
    }

    /**
     * Pairs an image's path with its loaded bitmap for one slot.
     */
    public static class ImageInfo {
        public final String path;
        public final Bitmap bitmap;
        public ImageInfo(String path, Bitmap bitmap) {
            this.path = path;
            this.bitmap = bitmap;
        }
    }

    /**
     * Swaps in a fresh array of four empty slots rather than clearing the old one.
     */
    public void removeImages() {
        imageInfos = createEmptyImageInfos();
    }
}
