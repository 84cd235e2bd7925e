/*
 * Turns the PMML evaluator into one chain component: for each item it builds the evaluator's
 * arguments from the item's raw features by input field name, evaluates them, and stores the
 * resulting score list on the item. The constructor builds the describe JSON once, while process
 * reads the evaluator from the payload's model, so the two can come from different model objects.
 * An evaluation error on any item aborts the whole batch with ERROR_INVALID_ITEM, which
 * WorkflowPredictor joins with getCode into a four-digit errorCode such as 0101.
 */
package com.dravetor.predictor.component;

import com.dravetor.predictor.PredictItem;
import com.dravetor.predictor.carrier.RequestContext;
import com.dravetor.predictor.carrier.ResponsePayload;
import com.dravetor.predictor.component.exception.ComponentProcessException;
import com.dravetor.predictor.model.PmmlModel;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.jpmml.evaluator.Classification;
import org.jpmml.evaluator.EvaluationException;
import org.jpmml.evaluator.Evaluator;
import org.jpmml.evaluator.EvaluatorUtil;
import org.jpmml.evaluator.FieldValue;
import org.jpmml.evaluator.InputField;
import org.jpmml.evaluator.ModelField;
import org.jpmml.evaluator.TargetField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Scores each item with the PMML model: the predicted value of a regression model, or the
 * probability of each category, in the model's order, of a classification model.
 */
public class PmmlComponent implements Component<PmmlModel> {

    /**
     * The model could not score an item: a missing or invalid value.
     */
    public static final int ERROR_INVALID_ITEM = 1;

    private final String description;

    public PmmlComponent(PmmlModel model) {
        Evaluator evaluator = model.getEvaluator();
        JsonObject json = new JsonObject();
        json.addProperty("function", evaluator.getMiningFunction().value());
        json.add("inputs", names(evaluator.getInputFields()));
        json.add("targets", names(evaluator.getTargetFields()));
        this.description = json.toString();
    }

    @Override
    public void process(RequestContext request, ResponsePayload<PmmlModel> response) throws ComponentProcessException {
        // Taken from the shared payload, not from the constructor's model; WorkflowPredictor puts
        // its own model there before the chain runs.
        Evaluator evaluator = response.getModel().getEvaluator();
        for (PredictItem item : request.getItems()) {
            try {
                Map<String, FieldValue> arguments = new LinkedHashMap<>();
                for (InputField field : evaluator.getInputFields()) {
                    // A feature the item lacks is looked up as null, and the field's prepare
                    // decides what that means; a null the field refuses surfaces as the
                    // EvaluationException caught below.
                    arguments.put(field.getName(), field.prepare(item.getRawFeatures().get(field.getName())));
                }
                item.setScores(scores(evaluator, evaluator.evaluate(arguments)));
            } catch (EvaluationException e) {
                // Items scored before the failing one keep their scores, but the caller answers a
                // failure for the whole sub-request.
                throw new ComponentProcessException(ERROR_INVALID_ITEM,
                        "item " + item.getId() + " can't be scored: " + e.getMessage(), e);
            }
        }
    }

    private static JsonArray names(List<? extends ModelField> fields) {
        JsonArray names = new JsonArray();
        fields.forEach(field -> names.add(field.getName()));
        return names;
    }

    /**
     * A classification target adds one probability per category in the field's category order, so
     * categories [a, b] give [P(a), P(b)]; any other target adds its decoded numeric value.
     * WorkflowPredictor's limit sorts by element 0 only.
     */
    @SuppressWarnings("unchecked")
    private static List<Double> scores(Evaluator evaluator, Map<String, ?> result) {
        List<Double> scores = new ArrayList<>();
        for (TargetField field : evaluator.getTargetFields()) {
            Object value = result.get(field.getName());
            if (value instanceof Classification) {
                for (Object category : field.getCategories()) {
                    scores.add(((Classification<Object, ?>) value).getValue(category));
                }
            } else {
                scores.add(((Number) EvaluatorUtil.decode(value)).doubleValue());
            }
        }
        return scores;
    }

    /**
     * The model's mining function, input fields and target fields.
     */
    @Override
    public String describe() {
        return description;
    }

    @Override
    public int getCode() {
        return 1;
    }
}
